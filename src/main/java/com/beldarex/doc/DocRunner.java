/*
 * Fills a document template into a new output document and expands placeholders in text.
 * runDocument registers a DocContext for the session and loads xdata from the params. It then
 * executes the body, collects blocks and shapes once per xdata row (or once if there are none),
 * copies back, front and interpolated properties, and finally expands DocCall nodes. interpolate,
 * evalCondition and the expression helpers read that registered DocContext, so they need
 * runDocument or createContext to have bound the session first. Text helpers handle three tag
 * forms: ${name} for document variables, {%expr%} for expressions or '!' statements, and $[expr]
 * for page tokens.
 */
package com.beldarex.doc;

import com.hg.doc.HeadingUtil;
import com.hg.data.RowSet;
import com.hg.sql.FunctionRegistry;
import com.hg.sql.QueryContext;
import com.hg.sql.RowSetQuery;
import com.hg.sql.SelectStatement;
import com.hg.sql.SqlCondition;
import com.hg.sql.SqlExpression;
import com.hg.sql.SqlParser;
import com.hg.sql.SqlSession;
import com.hg.util.DateUtil;
import com.hg.util.HgException;
import com.hg.util.IndexUtil;
import com.hg.util.Messages;
import com.hg.util.RowSetUtil;
import com.hg.util.StringUtil;
import com.hg.util.SysMgr;
import com.hg.util.XmlUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public class DocRunner {

	static {
		// Runs once at class load: initializes system and heading settings, then registers the doc
		// function classes so expressions can call them by name.
		SysMgr.init();
		HeadingUtil.loadConfig();
		String doc_func = "com.hg.doc.func.";
		FunctionRegistry.funcClasses.put("DOC_VAL", doc_func+"FuncDocVal");
		FunctionRegistry.funcClasses.put("DOC_ATT", doc_func+"FuncDocAtt");
		FunctionRegistry.funcClasses.put("DOC_PARAM", doc_func+"FuncDocParam");
		FunctionRegistry.funcClasses.put("DOC_SET", doc_func+"FuncDocSet");
		FunctionRegistry.funcClasses.put("DOC_QRY", doc_func+"FuncDocQry");
		FunctionRegistry.funcClasses.put("DOC_META", doc_func+"FuncDocMeta");
		FunctionRegistry.funcClasses.put("DOC_XVAL", doc_func+"FuncDocXVal");
		FunctionRegistry.funcClasses.put("DOC_XNAME", doc_func+"FuncDocXName");
		FunctionRegistry.funcClasses.put("DOC_XSET", doc_func+"FuncDocXSet");
		FunctionRegistry.funcClasses.put("XDATA", doc_func+"FuncDocXData");

		// Short aliases map to the same classes as the long names above, so both spellings behave
		// identically; XDATA has no short alias.
		FunctionRegistry.funcClasses.put("V", doc_func+"FuncDocVal");
		FunctionRegistry.funcClasses.put("A", doc_func+"FuncDocAtt");
		FunctionRegistry.funcClasses.put("P", doc_func+"FuncDocParam");
		FunctionRegistry.funcClasses.put("S", doc_func+"FuncDocSet");
		FunctionRegistry.funcClasses.put("Q", doc_func+"FuncDocQry");
		FunctionRegistry.funcClasses.put("M", doc_func+"FuncDocMeta");
		FunctionRegistry.funcClasses.put("XV", doc_func+"FuncDocXVal");
		FunctionRegistry.funcClasses.put("XN", doc_func+"FuncDocXName");
		FunctionRegistry.funcClasses.put("XS", doc_func+"FuncDocXSet");
	}
	
	/**
	 * A session created here is closed in the finally block, while a caller's session is left
	 * open. A null param becomes an empty map, which is then stored as the template's params.
	 */
	public static Document2 runDocument(SqlSession context, Document2 template, Map param) throws Exception {
		Document2 output = new Document2();
		boolean bNeedFreeContext = false;
		if (context == null) {
			context = createContext(template);
			bNeedFreeContext = true;
		}
		if (param == null) {
			param = new HashMap();
		}
		DocContext.create(context, template, output);
		try {
			template.setParams(param);
			template.back.name = "back";
			template.front.name = "front";
			template.body.name = "body";
			template.runInput = IndexUtil.toBoolean(template.getParam("_runinput", template.getParam("_bind", "false")));
			
			output.properties.putAll(template.properties);

			// A String _xdata is a URL, recorded under _xdataurl before loading, and any other
			// non-null value is converted straight to XML. A key that is present but null loads
			// nothing. Without the key, the URL comes from _xdataurl or the template's existing
			// xdataUrl.
			if (param.containsKey("_xdata")) {
				Object oValue = param.get("_xdata");
				if (oValue != null) {
					if (oValue instanceof String) {
						String sUrl = (String) oValue;
						param.put("_xdataurl", sUrl);
						template.xdataUrl = sUrl;
						template.loadXData(context);
					} else  {
						template.xdata = XmlUtil.fromObj(oValue);
					}
				}
			} else {
				template.xdataUrl = StringUtil.getString(param, "_xdataurl", template.xdataUrl);
				template.loadXData(context);
			}
			
			// The body executes with no current row; rows are set only while collecting nodes
			// below.
			template.currentRows.clear();
			output.setPageLayout(template.getPageLayout());
			
			output.body = (PropertyMap) template.body.execute(context);
			
			if (template.xdata != null) {
				Element root = template.xdata.getRootElement();
				if (root != null && root.getName().equals("xdata")) {
					template.runInput = IndexUtil.toBoolean(template.getParam("_runinput", (template.isRunInputDefault()) ? "true" : "false"));
					List rows = root.elements("row");
					// Each row in turn becomes the only current row, and collectNodes appends, so
					// three rows give three copies of the blocks and shapes. Row 0 is left current
					// afterwards, so copyOutput evaluates back, front and properties against the
					// first row.
					if (rows.size() > 0) {
						for (int i=0; i<rows.size(); i++) {
							template.currentRows.clear();
							template.currentRows.add(rows.get(i));
							collectNodes(context, template, output);
						}
						template.currentRows.clear();
						template.currentRows.add(rows.get(0));						
					} else {
					    collectNodes(context, template, output);
					}
				} else {
				    collectNodes(context, template, output);
				}
			} else {
			    collectNodes(context, template, output);
			}
			
			copyOutput(context, template, output);

			// Call expansion runs last, once all blocks, shapes and properties exist in the
			// output.
			if (output.hasCalls) {
				runBlocks(context, output);
			}
		} finally {
			DocContext.remove(context);
			if (bNeedFreeContext) {
				context.close();
			}
		}
		return output;
	}
	
	/**
	 * Rebinds the DocContext with the output as both template and output, so calls evaluate
	 * against the produced document. DocPrep.prepare runs before any call is expanded.
	 */
	private static void runBlocks(SqlSession context, Document2 output) throws HgException {
		DocContext.create(context, output, output);
		DocPrep.prepare(output);

		for (int i=0; i<output.blocks.size(); i++) {
			expandCalls(context, (Block)output.blocks.get(i));
		}
		// and the calls among the floating elements (a page view's table of contents)
		PropertyMap floats = new PropertyMap(output);
		// Assigns the same list rather than a copy, so expansion edits output.shapes in place.
		floats.children = output.shapes;
		expandCalls(context, floats);

		output.hasCalls = false;
	}
	
	private static void expandCalls(SqlSession context, ContentNode node) throws HgException {
		for (int i=0; i<node.children.size(); i++) {
			ContentNode child = (ContentNode) node.children.get(i);
			if (child instanceof DocCall) {
				// Splices the call's result children in place of the call, and they are not
				// rescanned. For [a, call, b] yielding [x, y], the list becomes [a, x, y, b] and i
				// moves from 1 to 2, so the next pass reaches b at 3. A call yielding nothing sets
				// i to 0, and the next pass reaches b at 1.
				PropertyMap func = (PropertyMap) ((DocCall)child).execute(context);
				node.children.remove(i);
				node.children.addAll(i, func.children);
				// continue with the node that followed the call
				i += func.children.size() - 1;
			} else {
				expandCalls(context, child);
			}
		}
	}

	private static void copyOutput(SqlSession context, Document2 template, Document2 output) throws HgException {
		// Back and front are produced only when active; otherwise the output keeps its own.
		if (template.back.isActive(context)) {
			output.back = (PropertyMap) template.back.execute(context);
		}
		if (template.front.isActive(context)) {
			output.front = (PropertyMap) template.front.execute(context);
		}
		
		Iterator i = template.properties.keySet().iterator();
		while (i.hasNext()) {
			String sName = (String) i.next();
			if (!sName.equals("modifyDate")) {
				output.properties.put(sName, interpolate(context, template.getProperty(sName)));
			}
		}
		output.properties.put("createDate", DateUtil.dateTime());

		if (template.runInput) {
			output.properties.remove("action");
			output.properties.remove("data");
		}
	}

	private static void collectNodes(SqlSession context, Document2 template, Document2 output) throws HgException {
		// Wrapping blocks and shapes in one PropertyMap executes them together. Results are split
		// by type: PropertyMap children go to shapes, all others to blocks. Nothing is cleared,
		// which is how per-row output accumulates.
		PropertyMap func = new PropertyMap(template);
		func.children.addAll(template.blocks);
		func.children.addAll(template.shapes);

		func = (PropertyMap) func.execute(context);
		
		for (int i=0; i<func.children.size(); i++) {
			if (func.children.get(i) instanceof PropertyMap) {
				output.shapes.add(func.children.get(i));
			} else {
				output.blocks.add(func.children.get(i));
			}
		}
	}

	public static boolean evalCondition(SqlSession context, String s) throws HgException {
		// Empty text or "true" (any case) is true, and "false" is false. Other text is parsed as a
		// condition using only its first statement and the document's handler, so a DocContext
		// must be registered for the session.
		if (s.length() == 0 || s.equalsIgnoreCase("true")) {
			return true;
		} else if (s.equalsIgnoreCase("false")) {
			return false;
		} else {
			SqlCondition stmt = new SqlCondition(DocContext.get(context).getHandler(), SqlParser.splitStatements(s)[0]);
			return stmt.test(context);
		}
	}

	public static String interpolate(SqlSession context, String text) {
		return interpolateText(context,text,true);
	}

    /**
     * Scans once, left to right. ${name} becomes the document variable, and {%expr%} becomes its
     * evaluated value. A leading backslash escapes either tag, so "${\x}" yields "${x}". When
     * evalExpr is false, ${...} is kept verbatim but {%...%} is still evaluated. For example,
     * "a${x}b" with variable x set to 5 gives "a5b".
     */
    public static String interpolateText(SqlSession context, String text, boolean evalExpr) {
        if (text.length() > 0) {
		    StringBuffer out = new StringBuffer();
		    for (int i=0; i<text.length(); i++) {
			    char c = text.charAt(i);
			    if (c == '$') {
				    if ((i+1) < text.length() && text.charAt(i+1) == '{') {
					    int j = i+2;
					    while (j < text.length()) {
						    if (text.charAt(j) == '}') {
							    String s = text.substring(i+2, j);
							    if (evalExpr) {
                                    if (s.length() > 0 && s.charAt(0) == '\\') {
                                        out.append("${").append(s.substring(1)).append("}");
                                    } else {
    								    out.append(IndexUtil.toStr(getSetting(context, s)));
                                    }
							    } else {
								    out.append("${").append(s).append("}");
							    }
							    i = j;
							    break;
						    }
						    j++;
					    }
					    // Only a closed tag skips the '$'. When no '}' follows, j equals the
					    // length, the '$' is appended as plain text and scanning resumes at the
					    // next character.
					    if (j < text.length()) {
						    continue;
					    }
				    }
			    } else if (c == '{') {
				    if ((i+1) < text.length() && text.charAt(i+1) == '%') {
					    int j = i+2;
					    while (j < text.length()) {
						    if (text.charAt(j) == '%' && ((j+1) < text.length()) && text.charAt(j+1) == '}') {
							    String s = text.substring(i+2, j);
							    // An empty "{%%}" produces nothing.
							    if (s.length() > 0) {
                                    if (s.charAt(0) == '\\') {
                                        out.append("{%").append(s.substring(1)).append("%}");
                                    } else {
    								    out.append(evalExpression(context, s));
                                    }
							    }
							    // Points at the closing '}', so the loop increment resumes just
							    // past the tag.
							    i = j+1;
							    break;
						    }
						    j++;
					    }
					    if (j < text.length()) {
						    continue;
					    }
				    }
			    }
			    out.append(c);
		    }
		    return out.toString();
        }
        return text;
    }
	
	/**
	 * Returns "" when there is no session, no DocContext or no document.
	 */
	private static String getSetting(SqlSession context, String name) {
		if (context != null) {
			DocContext docCtx = DocContext.get(context);
			if (docCtx != null && docCtx.getDocument() != null) {
				return docCtx.getDocument().getVariable(name, "");
			}
		}
		return "";
	}

	private static String evalExpression(SqlSession context, String s) {
		try {
			String ss = "";
			DocContext docCtx = DocContext.get(context);
			// Text starting with '!' runs as a statement through the session. A RowSet result is
			// rendered as text, and session.result is cleared so it cannot leak into later reads.
			// Otherwise the first statement is evaluated as an expression.
			if (s.charAt(0) != '!') {
				s = SqlParser.splitStatements(s)[0];
				SqlExpression stmt = new SqlExpression(docCtx.getHandler(), s);
				ss = DocRunner.evalStmt(context, stmt);
			} else {
				s = s.substring(1).trim();
				if (s.length() > 0) {
					context.execute(s, docCtx.getHandler());
					if (context.result instanceof RowSet) {
						ss = RowSetUtil.toText((RowSet) context.result);
					} else {
						ss = IndexUtil.toStr(context.result);
					}
					context.result = null;
				}
			}
			return ss;
		} catch (Exception e) {
			if (context != null) {
				return new StringBuffer("{%").append(s).append("/*").append(e.getMessage()).append("*/").append("%}").toString();
			} else {
				return "";
			}
		}
	}

	private static String evalStmt(SqlSession session, SqlExpression expr) throws Exception {
		String sResult = "";
		expr.evaluate(session);
		// 91 is the date type code
		if (expr.type == 91) {
			sResult = DateUtil.format((Date)expr.value);
		} else if (expr.value instanceof RowSet) {
			RowSet rs = (RowSet)expr.value;
			if (rs.size() > 0 && rs.fieldSize() > 0) {
				sResult = IndexUtil.toStr(rs.getCellValue(0, 0));
			}
		} else {
			sResult = IndexUtil.toStr(expr.value);
		}
		return sResult;
	}

	public static SqlSession createContext(Document2 output) {
		// The caller owns the returned session and must close it. With a document, the session is
		// registered with that document as both template and output.
		SqlSession session = new SqlSession();
		if (output != null) {
			DocContext.create(session, output, output);
		}
		return session;
	}
	
	public static Document2 findState(SqlSession context, QueryContext cntx) {
		Document2 state = null;
		// A session's DocContext takes precedence; otherwise a DocPageContext supplies the
		// document, and any other case returns null.
		if (context != null) {
			state = DocContext.get(context).getDocument();
		} else if (cntx != null && cntx instanceof DocPageContext) {
			state = ((DocPageContext)cntx).getDocument();
		}
		return state;
	}
	
	/* -------------------- page replacement ----------------------- */

	public static String renderPageTokens(String text, Document2 state) {
		if (text.length() > 0 && text.indexOf("$[") >= 0) {
        	String s = text;
        	StringBuffer sBuf = new StringBuffer();
        	int i = s.indexOf("$[");
        	if (i >= 0) {
        		QueryContext cntx = new DocPageContext(null, state);
        		// PAGE and PAGENO carry the same value, as do PAGES and PAGECOUNT. Expressions
        		// evaluate against this context with no session.
        		cntx.variables.put("PAGE", new Long(state.getPageNo()));
        		cntx.variables.put("PAGES", new Long(state.getPageCount()));
        		cntx.variables.put("PAGENO", new Long(state.getPageNo()));
        		cntx.variables.put("PAGECOUNT", new Long(state.getPageCount()));
        		cntx.variables.put("HEADING", state.getHeading());
        		
        		while (i >= 0) {
        			if (i > 0) {
        				sBuf.append(s.substring(0, i));
        			}
        			s = s.substring(i+"$[".length());
        			int j = s.indexOf("]");
        			if (j > 0) {
        				String s2 = s.substring(0, j).trim();
        				if (s2.length() > 0) {
                            if (s2.charAt(0) == '\\') {
                                sBuf.append("$[").append(s.substring(1, j)).append("]");
                            } else {
            					try {
            						s2 = SqlParser.splitStatements(s2)[0];
            						SqlExpression stmt = new SqlExpression(cntx, s2);
            						stmt.evaluate(null);
            						if (stmt.type == 91) {
            							sBuf.append(DateUtil.format((Date)stmt.value));
            						} else if (stmt.value instanceof RowSet) {
            							RowSet rs = (RowSet)stmt.value;
            							if (rs.size() > 0 && rs.fieldSize() > 0) {
            								sBuf.append(rs.getCellValue(0, 0));
            							}
            						} else {
            							sBuf.append(stmt.value);
            						}
            					} catch (Exception e) {
                                    sBuf.append("$[").append(s.substring(0, j)).append("/*").append(e.getMessage()).append("*/").append("]");
            					}
                            }
        				}
        				s = s.substring(j+"]".length());
        			} else if (j == 0){
        				s = s.substring(1);
        			} else {
        				// An unclosed "$[" is restored with the rest of the text as literal
        				// output, and scanning stops.
        				s = new StringBuffer("$[").append(s).toString();
        				break;
        			}
        			i = s.indexOf("$[");
        		}
        	}
        	sBuf.append(s);
        	return sBuf.toString();
        }
		return text;
	}
	
	public static void checkLoopLimit(int loops) throws HgException {
		// A limit of zero or less disables the check. The count may equal the limit and fails only
		// once it exceeds it.
		if (HeadingUtil.getMaxLoop() > 0) {
			if (loops > HeadingUtil.getMaxLoop()) {
				throw new HgException(Messages.format("doc.OverMaxLoop", String.valueOf(HeadingUtil.getMaxLoop())));
			}
		}
	}
	
	public static RowSet runQuery(Document2 state, RowSet xdataSet, String query) {
		SqlSession context = createContext(state);
		try {
			try {
			    // Filters xdataSet with a fresh session and an empty QueryContext. If the query
			    // fails, the input set is returned unfiltered.
			    return RowSetQuery.query(new SqlSession(), xdataSet, new SelectStatement(new QueryContext(null), query));
			} catch (HgException e) {
				return xdataSet;
			}
		} finally  {
			try {
				// Close failures are ignored so they cannot replace the returned result.
				context.close();
			} catch (Exception ignore) {
			}
		}
	}

	public static boolean hasPageToken(String text) {
    	// True only if some "$[" has a ']' anywhere after it, e.g. "a$[x]" is true and "$[x" is
    	// false.
    	for (int i=0; i<text.length(); i++) {
        	char c = text.charAt(i);
        	if (c == '$') {
    			if (((i+1) < text.length()) && text.charAt(i+1) == '[') {
    				int j = i+2;
    				while (j < text.length()) {
    					if (text.charAt(j) == ']') {
    						return true;
    					}
    					j++;
    				}
    			}
        	}
    	}
		return false;
	}

	public static boolean hasTemplateTag(String text) {
		// Detects any of the three closed tag forms, the same way interpolateText and hasPageToken
		// find them. Backslash-escaped tags still count.
		for (int i=0; i<text.length(); i++) {
			char c = text.charAt(i);
			if (c == '$') {
				if (i+1 < text.length() && text.charAt(i+1) == '{') {
					int j = i+2;
					while (j < text.length()) {
						if (text.charAt(j) == '}') {
							return true;
						}
						j++;
					}
				} else if (i+1 < text.length() && text.charAt(i+1) == '[') {
					int j = i+2;
					while (j < text.length()) {
						if (text.charAt(j) == ']') {
							return true;
						}
						j++;
					}
				}
			} else if (c == '{') {
				if (i+1 < text.length() && text.charAt(i+1) == '%') {
					int j = i+2;
					while (j < text.length()) {
						if (text.charAt(j) == '%' && j+1 < text.length() && text.charAt(j+1) == '}') {
							return true;
						}
						j++;
					}
				}
			}
		}
		return false;
	}

}
