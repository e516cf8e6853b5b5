/*
 * Keeps the current document, its parent document and a DocPageContext for one SqlSession, stored
 * in the session's contexts under one fixed key. The constructor registers the new instance
 * itself, so creating a context is enough to attach it to the session. The static helpers look the
 * context up, put another in with set, or drop it with remove; the lookups that call a getter on
 * the result need a context to be registered first.
 */
package com.beldarex.doc;

import com.hg.sql.QueryContext;
import com.hg.sql.SqlSession;

/**
 * Document context stored in an SQL session.
 */
public class DocContext {
	private SqlSession session;
	private Document2 document;
    private Document2 parentDocument;
	private DocPageContext handler;
	public static ThreadLocal current=new ThreadLocal();
	private static final String CONTEXT_KEY="$context$";
	
	public DocContext(SqlSession session,Document2 doc) {
	    this(session,doc,null);
	}

    private DocContext(SqlSession session,Document2 doc,Document2 parentDoc) {
        this.session=session;
        this.session.contexts.put(CONTEXT_KEY, this);    	
    	document=doc;   
        parentDocument=parentDoc;
    	// The handler is built for the document given here and does not follow later setDocument
    	// calls.
    	handler=new DocPageContext(session,doc);
    }
    public QueryContext getHandler() {
    	return handler;
    }
    public SqlSession getSession() {
    	return session;
    }
    public Document2 getParentDocument() {
        return parentDocument;
    }
	public Document2 getDocument() {
		return document;
	}
    /**
     * Sets the current document.
     * @param doc Document2
     */
    public void setDocument(Document2 doc) {
        document=doc;
    }
    public void setParentDocument(Document2 parentDoc) {
        this.parentDocument=parentDoc;
    }
    public static DocContext get(SqlSession session) {
        return (DocContext)session.contexts.get(CONTEXT_KEY);
    }
    public static Document2 getParentDocument(SqlSession session) {
    	return get(session).getParentDocument();
    }
    public static Document2 getDocument(SqlSession session) {
    	return get(session).getDocument();
    }
    public static void create(SqlSession session,Document2 doc,Document2 parentDoc) {
        new DocContext(session,doc,parentDoc);
    }
    public static void remove(SqlSession session) {
        session.contexts.remove(CONTEXT_KEY);
    }
    public static void set(SqlSession session,DocContext context) {
        session.contexts.put(CONTEXT_KEY, context);
    }
    /**
     * Compares by identity; a context made with the two-argument constructor has a null parent, so
     * it counts as current only if its document is also null.
     */
    public static boolean isCurrent(SqlSession session)
    {
        if(getDocument(session)==getParentDocument(session)) {
            return true;
        }
        return false;
    }
}
