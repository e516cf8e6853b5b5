/*
 * Converts a document model into HTML. writeDocument streams a full UTF-8 page with a form wrapper
 * and a submit script, while toHtml returns a plain page for any PropertyMap as a String. Both
 * walk the children recursively, sending Block nodes to writeBlock and other PropertyMap nodes to
 * writeElement, which dispatches to the table, form-control, image and span writers; these in turn
 * call writeBlock and writeTextRun for nested content. The hasFileInput flag is set while controls
 * are written and read later when the script is emitted, so the body must be written before the
 * script.
 */
package com.beldarex.doc;

import com.hg.doc.ImageLoader;
import java.awt.Color;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

import com.hg.util.DateUtil;
import com.hg.util.HexUtil;
import com.hg.util.IndexUtil;
import com.hg.util.TextFormat;

/** 将文档或者文档的任何附属对象(例如：Document,Block,InputElement)1:1转换为HTML文档。 */
public class HtmlExporter2{
   //是否包含form-file字段
   private boolean hasFileInput=false;
   /** 将文档doc写入输出流stream */
   public void writeDocument(Document2 doc,OutputStream stream)throws Exception{
     // The writer wraps the caller's stream, and closing it at the end of this method also closes
     // that stream.
     PrintWriter writer=new PrintWriter(new OutputStreamWriter(stream,"UTF-8"));
     writer.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">");
     writer.println("<html>");
     writer.println("<head>");
     // The title property falls back to "XDOC" when absent and is escaped before it is placed
     // inside the title element.
     writer.println("<title>"+HexUtil.escapeHtml(doc.getProperty("title","XDOC"))+"</title>");
     writer.println("<meta http-equiv=Content-Type content=\"text/html; charset=UTF-8\">");
     writer.println("<meta name=\"Generator\" content=\"XDOC 12.0.3\">");
     // The timestamp is taken on every call, so two exports of the same document never produce
     // byte-identical output.
     writer.println("<meta name=\"DateTime\" content=\""+DateUtil.dateTime()+"\">");

     // css style
     writer.println("<style>");
     // These rules apply to every span and div the writers below emit, so every element box clips
     // overflowing content.
     writer.println("span {display:inline-block;overflow:hidden;}");
     writer.println("div {overflow:hidden;line-height:1.28}");
     writer.println("</style>");

     writer.println("</head>");
     // The head is flushed to the stream before any body content is written.
     writer.flush();


     //text-body background-color
     boolean textMode=doc.getType().equals("text");
     // Text-type documents are drawn as a framed white page centred on a grey background; every
     // other type gets a plain body.
     if(textMode){
       writer.println("<body style=\"background-color:lightgray\">");
       writer.println("<center>");
       writer.print("<div style=\"text-align:left;box-shadow:0px 0px 4px 1px gray;border:solid 1px gray;");
       StringBuffer buffer=new StringBuffer();
       // The body fill colour is used when set; otherwise the frame defaults to white.
       if(doc.body.fillColor!=null){
         buffer.append("background-color:"+TextFormat.toColorString(doc.body.fillColor,false)+";");
       }
       else{
         buffer.append("background-color:white;");
       }
       //text-box width & padding
       PageLayout layout=doc.getPageLayout();
       // Content width and margins come from the page layout and are converted to pixels, so the
       // box matches the page: content width inside, margins as padding.
       buffer.append("width:"+doc.toPixels(layout.getContentWidth())+"px;");
       buffer.append("padding-left:"+doc.toPixels(layout.getLeftMargin())+"px;");
       buffer.append("padding-top:"+doc.toPixels(layout.getTopMargin())+"px;");
       buffer.append("padding-right:"+doc.toPixels(layout.getRightMargin())+"px;");
       buffer.append("padding-bottom:"+doc.toPixels(layout.getBottomMargin())+"px;");
       writer.print(buffer.toString());
       buffer=null;
       writer.println("\">");
     }
     else{
       writer.println("<body>");
     }
     // This id must match the one the submitXDocForm script looks up, because buttons and
     // javascript links submit through it.
     writer.println("<form id=\"__XDocForm\">");
     // Blocks are written in normal flow, while top-level shapes are written with absolute
     // positioning on top of them.
     for(int i=0;i<doc.blocks.size();i++){
       writeBlock(writer,(Block)doc.blocks.get(i));
     }
     for(int i=0;i<doc.shapes.size();i++){
       writeElement(writer,(PropertyMap)doc.shapes.get(i),true);
     }
     writer.println("</form>");

     //text
     if(textMode){
       writer.println("</div>");
       writer.println("</center>");
     }
     //script
     writer.println("<script type=\"text/javascript\">");
     writer.println("function submitXDocForm(action,method,target) {");
     writer.println("  var form = document.getElementById(\"__XDocForm\");");
     writer.println("  form.action = action;");
     writer.println("  form.method = method;");
     // hasFileInput is only known after writeFormControl has run over the form above, which is why
     // the script comes after the body. The flag is never cleared in this class, so it stays set
     // for later documents written by the same instance.
     if(hasFileInput) writer.println("  form.enctype=\"multipart/form-data\";");
     writer.println("  form.target = target;");
     writer.println("  form.submit();");
     writer.println("}");
     writer.println("</script>");

     writer.println("</body>");
     writer.println("</html>");
     writer.flush();
     // Closing the PrintWriter also closes the OutputStream passed in by the caller.
     writer.close();
   }
   /** 将Block区块写入输出流writer */
   private void writeBlock(PrintWriter writer,Block block){
     // Style declarations are collected first, so the style attribute is written only when at
     // least one of them applies.
     StringBuffer buffer=new StringBuffer();
     writer.print("<div");
     //输出align
     if(!block.align.equals("justify")) buffer.append("text-align:"+block.align+";");
     //输出margin-left
     if(block.leftIndent!=0) buffer.append("margin-left:"+block.leftIndent+"px;");
     //输出margin-right
     if(block.rightIndent!=0) buffer.append("margin-right:"+block.rightIndent+"px;");
     //输出line-height
     if(block.lineSpacing!=0){
       // Line height is relative to the first text run's font size, or to the default size when
       // the block does not start with text.
       int defaultFontSize=XFont.defaultFontSize;
       if(block.children.size()>0&&block.children.get(0) instanceof TextRun){
         defaultFontSize=((TextRun)block.children.get(0)).fontSize;
       }
       // Example: lineSpacing 6 with font size 12 gives round(600/12)/100 = 0.5, so the output is
       // line-height:1.5.
       buffer.append("line-height:"+(1+Math.round(block.lineSpacing*100/defaultFontSize)/100d)+";");
     }
     //输出float
     if(block.children.size()==1&&block.children.get(0) instanceof PropertyMap&&"around".equals(((PropertyMap)block.children.get(0)).verticalAlign)){
       if(block.align.length()==0) block.align="justify";
       buffer.append("float:"+block.align+";");
     }
     //输出style
     if(block.background!=null) buffer.append("background-color:"+TextFormat.toColorString(block.background,false));
     // The buffer is reset after the style is written.
     if(buffer.length()>0){
       writer.print(" style=\"");
       writer.print(buffer.toString());
       writer.print("\">");
       buffer.setLength(0);     //暂用作缓存
     }
     else{
       writer.print(">");
     }
     //输出标题标签
     if(block.headingLevel>0&&block.headingLevel<7){
       writer.print("<h"+block.headingLevel+">");
     }
     //文本输出
     if(block.prefix.length()>0){ //换行编排
       ArrayList list=block.getLeadingItems();
       for(int i=0;i<list.size();i++){
         if(list.get(i) instanceof TextRun){
           writeTextRun(writer,(TextRun)list.get(i));
         }
         else{
           writeElement(writer,(PropertyMap)list.get(i),false);
         }
       }
     }
     // Each child is either a TextRun or treated as a PropertyMap; any other child type would fail
     // the cast.
     for(int i=0;i<block.children.size();i++){
       if(block.children.get(i) instanceof TextRun){
         writeTextRun(writer,(TextRun)block.children.get(i));
       }
       else{
         writeElement(writer,(PropertyMap)block.children.get(i),false);
       }
     }
     if(block.headingLevel>0&&block.headingLevel<7){
       writer.print("</h"+block.headingLevel+">");
     }
     // The closing div ends with a newline, so each block sits on its own line in the output.
     writer.println("</div>");
   }
   /** 输出属性对象的样式属性。absolute传入true为绝对位置控件，传入false为相对位置的控件 */
   private String styleOf(PropertyMap element,boolean absolute){
     // Always asks buildStyle for position and size.
     return buildStyle(element,absolute,true);
   }
   /**
    * Returns the whole style attribute, including the leading style=" and closing quote. Both
    * callers in this class pass sized as true.
    */
   private String buildStyle(PropertyMap element,boolean absolute,boolean sized){
     StringBuffer buffer=new StringBuffer();
     buffer.append("style=\"");
     //text-align的默认值
     buffer.append("text-align:"+(element instanceof InputElement&&((InputElement)element).inputType.equals("button")?"center":"left")+";");
     if(!(element instanceof InputElement)){
       //表单控件不输出padding
       buffer.append("padding:"+(element.document.toPixels(element.margin))+"px;");
     }
     // Tables collapse borders, so neighbouring cells share one border.
     if(element instanceof TableBox){
       buffer.append("border-collapse:collapse;");
     }
     if(sized){
       //位置和尺寸
       if(absolute){
         // Absolute boxes are shifted 1px up and left, while every box grows 1px. Example:
         // toPixels values left 100 and width 200 become left:99px and width:201px.
         buffer.append("position:absolute;");
         //z-index
         if(element.layer.equals("bottom")){
           buffer.append("z-index:-1;");
         }
         else{
           buffer.append("z-index:1;");
         }
         //left and top
         buffer.append("left:"+(element.document.toPixels(element.left)-1)+"px;");
         buffer.append("top:"+(element.document.toPixels(element.top)-1)+"px;");
       }
       //width and height，各加1像素
       buffer.append("width:"+(element.document.toPixels(element.width)+1)+"px;");
       buffer.append("height:"+(element.document.toPixels(element.height)+1)+"px;");
     }
     //vertical-align
     if(element.verticalAlign!=null){
       // Only "top" and "center" map to CSS; other values write no vertical-align.
       if(element.verticalAlign.equals("top")){
         buffer.append("vertical-align:top;");
       }
       else{
         if(element.verticalAlign.equals("center")){ //center输出为middle
           buffer.append("vertical-align:middle;");
         }
       }
     }
     //layout-flow
     if(element.textDirection.equals("v")){
       buffer.append("layout-flow:vertical-ideographic;");
     }
     //border-color
     if(element.color!=null){
       // Border width is strokeWidth times the document scale, rounded. Example: scale 1.5 and
       // strokeWidth 2 give 3px.
       int bw=(int)Math.round(element.document.scale*element.strokeWidth);
       // line is a string of side flags. "11110000" means all four sides and writes one
       // border-width. Otherwise borders start at zero, and a '1' in the first four characters
       // turns on left, top, right and bottom in that order; for example, "1010" draws left and
       // right only.
       if(!element.line.equals("11110000")){
          buffer.append("border-width:0;");
         if(element.line.length()>0&&element.line.charAt(0)=='1') buffer.append("border-left-width:"+bw+"px;");
         if(element.line.length()>0&&element.line.charAt(1)=='1') buffer.append("border-top-width:"+bw+"px;");
         if(element.line.length()>0&&element.line.charAt(2)=='1') buffer.append("border-right-width:"+bw+"px;");
         if(element.line.length()>0&&element.line.charAt(3)=='1') buffer.append("border-bottom-width:"+bw+"px;");
       }
       else{
         buffer.append("border-width:"+bw+"px;");
       }
       // Style "0" is solid; every other stroke style is written as dotted.
       if(element.strokeStyle.equals("0")){
         buffer.append("border-style:solid;");
       }
       else{ //其它线型统一输出为dotted
         buffer.append("border-style:dotted;");
       }
       buffer.append("border-color:"+TextFormat.toColorString(element.color,false)+";");
     }
     //background-color
     if(element.fillColor!=null){
       // The fill colour is written last.
       buffer.append("background-color:"+TextFormat.toColorString(element.fillColor,false)+";");
     }
     buffer.append("\"");
     String result=buffer.toString();
     buffer=null;
     return result;
   }
   /** 将表格Table输出 */
   private void writeTable(PrintWriter writer,TableBox table,boolean absolute){
     writer.print("<table cellspacing=0 cellpadding=0 ");
     writer.print(styleOf(table,absolute));
     writer.print(">");
     //行高(cw)和列宽(rh)：以下数组都按[行][列]使用
     String[] cols=table.rowHeights.split(",");
     // cw is filled from rowHeights and sets the row count (the first index of cells); rh is
     // filled from colWidths and sets the column count (the second index).
     String[] rows=table.colWidths.split(",");
     //转换为像素整数
     int[] cw=new int[cols.length];
     int[] rh=new int[rows.length];
     // Entries that do not parse fall back to 20 for rows and 60 for columns.
     for(int i=0;i<cw.length;i++){
       cw[i]=IndexUtil.toInt((Object)cols[i],20);
     }
     for(int i=0;i<rh.length;i++){
       rh[i]=IndexUtil.toInt((Object)rows[i],60);
     }
     //创建TableCell数组
     TableCell[][] cells=new TableCell[cw.length][rh.length];
     //按col和row将cell安放在对应位置
     for(int i=0;i<table.children.size();i++){
       // Every child is cast to TableCell, so tables are expected to hold only cells.
       TableCell cell=(TableCell)table.children.get(i);
       // Cells whose row or column lies outside the grid are left out of the output.
       if(cell.row<cw.length&&cell.column<rh.length){
         cells[cell.row][cell.column]=cell;
       }
     }
     //处理未安放的cell
     for(int i=0;i<cw.length;i++){
       // Empty grid positions are filled with new cells with no border colour, so the HTML table
       // stays rectangular without showing extra lines.
       for(int j=0;j<rh.length;j++){
         if(cells[i][j]==null){
           cells[i][j]=new TableCell(table.document);
           //不输出为框线
           cells[i][j].color=null;
         }
       }
     }
     //处理合并单元格
     for(int i=0;i<cw.length;i++){
       for(int j=0;j<rh.length;j++){
         // Example: a cell at (1,1) with rowSpan 2 and colSpan 2 marks (1,2), (2,1) and (2,2) as
         // covered by pointing their parentCell at it and resetting their spans to 1. Positions
         // past the grid edge are skipped.
         if(cells[i][j].colSpan>1||cells[i][j].rowSpan>1){
           for(int ro=0;ro<cells[i][j].rowSpan;ro++){
             for(int co=0;co<cells[i][j].colSpan;co++){
               // ro+co>0 skips the spanning cell itself, so it keeps its own spans.
               if(ro+co>0&&i+ro<cells.length&&j+co<cells[i+ro].length){ //防止超出范围
                 cells[i+ro][j+co].parentCell=cells[i][j];
                 cells[i+ro][j+co].colSpan=1;
                 cells[i+ro][j+co].rowSpan=1;
               }
             }
           }
         }
       }
     }
     //逐行输出
     for(int i=0;i<cw.length;i++){
       // Rows are written without line breaks, so the whole table comes out as one line of HTML.
       writer.print("<tr>");
       for(int j=0;j<rh.length;j++){
         // Covered cells write no td; the spanning cell's colspan and rowspan fill their place.
         if(cells[i][j]!=null&&cells[i][j].parentCell==null){ //跳过被合并的单元格
           TableCell cell=cells[i][j];
           // The bounds from getCellBounds are stored on the cell before writing, so buildStyle
           // sizes the td to its spanned area; this changes the model's cell objects.
           Rectangle rect=table.getCellBounds(cw,rh,cells,i,j);
           cell.width=rect.width;
           cell.height=rect.height;
           writeElement(writer,cell,false);
         }
       }
       writer.print("</tr>");
     }
     writer.print("</table>");
   }
   /** 将表单控件输出为HTML半格符合规范的HTML控件 */
   private void writeFormControl(PrintWriter writer,InputElement input,boolean absolute){
     // The model's input types are mapped to HTML controls; any type not listed below becomes a
     // text input.
     String inputType=input.inputType;
     if(inputType.equals("button")){
       // A non-empty option on a button is a submit spec, turned into a submitXDocForm call for
       // onclick.
       writer.print("<input name=\""+encodeHtml(input.name)+"\""+"  type=\"button"+"\" value=\""+encodeHtml(input.value)+"\" "+styleOf(input,absolute)+(input.option.length()>0?" onclick=\""+encodeHtml(submitCall(input.option))+"\"":"")+"/>");
     }
     else if(inputType.equals("image")||inputType.equals("file")){
       // Both "image" and "file" become file inputs, and the flag that makes the submit script use
       // multipart encoding is set here.
       writer.print("<input name=\""+encodeHtml(input.name)+"\""+" type=\"file\" "+styleOf(input,absolute)+"/>");
       this.hasFileInput=true;
     }
     else if(inputType.equals("textarea")){
       // The value is written as the textarea's content rather than as an attribute.
       writer.print("<textarea name=\""+encodeHtml(input.name)+"\" "+styleOf(input,absolute)+">"+encodeHtml(input.value));
       writer.print("</textarea>");
     }
     else if(inputType.equals("combo")||inputType.equals("select")||inputType.equals("list")){
       // "list" becomes a multi-select; "combo" and "select" allow a single choice.
       writer.print("<select name=\""+encodeHtml(input.name)+"\" "+styleOf(input,absolute)+(inputType.equals("list")?" multiple=\"multiple\" ":"")+">");
       // Each line of option is "value,label", split at the first comma only. Example: "a,Alpha"
       // gives value a with label Alpha, and "b" gives value and label b.
       String[] lines=input.option.split("\n");
       String[][] items=new String[lines.length][2];
       for(int i=0;i<lines.length;i++){
         if(lines[i].indexOf(",")>=0){
           items[i][0]=lines[i].substring(0,lines[i].indexOf(","));
           items[i][1]=lines[i].substring(lines[i].indexOf(",")+1);
         }
         else{
           items[i][0]=lines[i];
           items[i][1]=lines[i]; //名称相同
         }
       }
       for(int i=0;i<items.length;i++){
         writer.print("<option value=\""+encodeHtml(items[i][0])+"\">"+encodeHtml(items[i][1])+"</option>");
       }
       writer.print("</select>");
     }
     else if(inputType.equals("radio")||inputType.equals("check")){
       // Uses the same value,label parsing; each item becomes its own input sharing the control's
       // name, followed by its label text.
       String[] lines=input.option.split("\n");
       String[][] items=new String[lines.length][2];
       for(int i=0;i<lines.length;i++){
         if(lines[i].indexOf(",")>=0){
           items[i][0]=lines[i].substring(0,lines[i].indexOf(","));
           items[i][1]=lines[i].substring(lines[i].indexOf(",")+1);
         }
         else{
           items[i][0]=lines[i];
           items[i][1]=lines[i]; //名称相同
         }
       }
       // The model's "check" is renamed to the HTML type name; "radio" is already valid.
       if(inputType.equals("check")) inputType="checkbox"; //改为HTML规范
       for(int i=0;i<items.length;i++){
         // Radio and checkbox inputs get no style attribute, so they are written without position
         // or size.
         writer.print("<input name=\""+encodeHtml(input.name)+"\" type=\""+inputType+"\" value=\""+encodeHtml(items[i][0])+"\">"+encodeHtml(items[i][1]));
       }
     }
     else if(inputType.equals("hidden")){
       // Hidden fields also get no style.
       writer.print("<input name=\""+encodeHtml(input.name)+"\" type=\"hidden\" value=\""+encodeHtml(input.value)+"\"/>");
     }
     else{
       // The text input is the fallback for any unlisted inputType.
       writer.print("<input name=\""+encodeHtml(input.name)+"\" type=\"text"+"\" value=\""+encodeHtml(input.value)+"\" "+styleOf(input,absolute)+"/>");
     }
   }
   /** 创建用于输出HTML的href属性的字符串。URL为普通网址时，仅需双引号括号；URL为javascript内容时，在双引号外层添加javascript:避免中断标签  */
   private String hrefValue(String URL){
     // A newline marks a multi-line submit spec, which becomes a javascript: URL calling
     // submitXDocForm. A single-line URL is only attribute-encoded. Both results include their own
     // surrounding quotes.
     if(URL.indexOf('\n')>=0){
       return "\"javascript:"+encodeHtml(submitCall(URL))+"\"";
     }
     else{
       return "\""+encodeHtml(URL)+"\"";
     }
   }
   /** 将文本编码为可放入HTML属性或内容中的字符串 */
   private static String encodeHtml(String text){
     // String.valueOf turns a null argument into the text "null" instead of failing.
     String s=String.valueOf(text);
     StringBuilder sb=new StringBuilder(s.length()+16);
     for(int i=0;i<s.length();i++){
       char c=s.charAt(i);
       switch(c){
         case '&': sb.append("&amp;"); break;
         case '<': sb.append("&lt;"); break;
         case '>': sb.append("&gt;"); break;
         case '"': sb.append("&quot;"); break;
         case '\'': sb.append("&#39;"); break;
         default: sb.append(c);
       }
     }
     return sb.toString();
   }
   /** 将文本编码为javascript单引号字符串中的内容 */
   private static String jsString(String text){
     // Escapes text for a single-quoted JavaScript string inside an HTML attribute. Quotes, angle
     // brackets and % become \x escapes, so they can neither end the string nor the surrounding
     // markup.
     StringBuilder sb=new StringBuilder(text.length()+16);
     for(int i=0;i<text.length();i++){
       char c=text.charAt(i);
       switch(c){
         // The backslash is doubled, so escapes already in the input stay literal text.
         case '\\': sb.append("\\\\"); break;
         case '\'': sb.append("\\x27"); break;
         case '"': sb.append("\\x22"); break;
         case '%': sb.append("\\x25"); break;
         case '<': sb.append("\\x3c"); break;
         case '>': sb.append("\\x3e"); break;
         case '\r': sb.append("\\r"); break;
         case '\n': sb.append("\\n"); break;
         default: sb.append(c);
       }
     }
     return sb.toString();
   }
   /** 将提交客户端代码编译为javascript中可调用的标准代码。根据换行符号将URL分割为三行内容：行1：网址；行2：窗口目标，例如_blank；行3：提交方式，例如post或get。例如：
     web/body_table_edit.jsp
     _blank
     post
     转换为如下代码：
     submitXDocForm('web/body_table_edit.jsp','post','_blank')  */
   private String submitCall(String URL){
     StringBuffer buffer=new StringBuffer("submitXDocForm('");
     // Example: "a.jsp\n\nget" gives submitXDocForm('a.jsp','get','_blank'), because the empty
     // second line keeps the default target.
     String[] lines=URL.split("\n");
     String src="";
     String target="_blank";  //默认情况下窗口为_blank
     String method="post";    //默认情况下提交方法为post
     if(lines.length>0){
       src=lines[0];
     }
     // An empty target line falls back to _blank.
     if(lines.length>1&&lines[1].length()>0){
       target=lines[1];
     }
     // Any third line other than "get" becomes "post", so the method is always one of two fixed
     // words and needs no escaping.
     if(lines.length>2){
       method=lines[2];
       if(!method.equals("get")){
         method="post";  //非get的情况下统一设置为post
       }
     }
     // URL and target pass through jsString; the caller still HTML-encodes the whole call.
     buffer.append(jsString(src));
     buffer.append("','"+method);
     buffer.append("','"+jsString(target));
     buffer.append("')");
     return buffer.toString();
   }
   /** 将属性元素element写入书出流writer */
   private void writeElement(PrintWriter writer,PropertyMap element,boolean absolute){
     // The checks run in order: ellipses become a horizontal rule, tables and form controls have
     // their own writers, and everything else falls through to td, img, image or span output
     // below.
     if(element instanceof EllipseShape){
       writer.print("<hr>");
       return;
     }
     if(element instanceof TableBox){
       writeTable(writer,(TableBox)element,absolute);
       return;
     }
     if(element instanceof InputElement){
       writeFormControl(writer,(InputElement)element,absolute);
       return;
     }
     PropertyMap node=element;
     //table-td
     if(node instanceof TableCell){
       TableCell cell=(TableCell)node;
       writer.print("<td ");
       if(cell.colSpan>1){
         writer.print(" colspan="+cell.colSpan+" ");
       }
       if(cell.rowSpan>1){
         writer.print(" rowspan="+cell.rowSpan+" ");
       }
       // A cell's style is built from the object syncInner returns, not from the cell itself.
       writer.print(buildStyle(cell.syncInner(),absolute,true));
     }
     //img
     else if(node instanceof ImageBox){
       ImageBox shape=(ImageBox)node;
       // An image with an empty src still writes an img tag with its style.
       if(shape.src.length()>0){
         // A "BASE64:" prefix is removed (seven characters) and the rest is embedded as PNG data.
         if(shape.src.startsWith("BASE64:")){
           writer.print("<img src=\"data:image/png;base64,"+encodeHtml(shape.src.substring(7))+"\" ");
         }
         else{
           writer.print("<img src=\""+encodeHtml(shape.src)+"\" ");
         }
       }
       else{
         writer.print("<img ");
       }
       writer.print(styleOf(node,absolute));
       writer.print("/>");
       return;
     }
     //图形元素输出为图片
     else if(node instanceof ChartBox||node instanceof BarcodeElement||node instanceof GroupShape||node instanceof Barcode||node instanceof Stamp||node instanceof Canvas||node instanceof Sketch||node instanceof GraphicModel){
       // Charts, barcodes, groups, stamps and drawings are rendered to an image and embedded as
       // PNG data without a style, so their position and size are not written.
       Image image=(Image)PropertyMap.toImage(node);
       writer.print("<img src=\""+ImageLoader.toPngDataUrl(image)+"\" />");
       return;
     }
     //span
     else{
       // "$SIGN$" is a marker value that writes no link.
       if(node.href.length()>0&&!node.href.equals("$SIGN$")){
         writer.print("<a href="+hrefValue(node.href)+">");
       }
       writer.print("<span ");
       writer.print(styleOf(node,absolute));
     }
     // Closes the opening td or span tag.
     writer.print(">");
     // When syncInner returns another object, that object is written inside the td at the cell's
     // size instead of the cell's children.
     if(node instanceof TableCell&&((TableCell)node).syncInner()!=node){
       //不输出为框线
       PropertyMap content=((TableCell)node).syncInner();
       content.width=node.width;
       content.height=node.height;
       Color color=content.color;
       try{
         // The inner border colour is cleared so the td border is not drawn twice. The finally
         // block puts it back even if writing fails.
         content.color=null;
         writeElement(writer,content,false);
       }
       finally{
         content.color=color;
       }
     }
     else{
       // Nested blocks flow normally, while nested elements are written with absolute positioning.
       for(int i=0;i<node.children.size();i++){
         ContentNode child=(ContentNode)node.children.get(i);
         //输出Block元素
         if(child instanceof Block){
           writeBlock(writer,(Block)child);
         }
         //输出Shape元素
         else if(child instanceof PropertyMap){
           writeElement(writer,(PropertyMap)child,true);
         }
       }
     }
     //table-td
     if(node instanceof TableCell){
       // A td is closed without a newline, so a row stays on one line; span closes end the line.
       writer.print("</td>");
     }
     else{
       writer.println("</span>");
     }
     // A non-empty href always writes a closing link tag here.
     if(node.href.length()>0){
       writer.println("</a>");
     }
   }
   /** 将文本元素textRun输出 */
   private void writeTextRun(PrintWriter writer,TextRun textRun){
     // An empty run writes a non-breaking space.
     if(textRun.text.length()>0){
       StringBuffer buffer=new StringBuffer();
       buffer.append("<span style=\"");
       if(textRun.verticalAlign!=null){
         if(textRun.verticalAlign.equals("top")){
           buffer.append("vertical-align:top;");
         }
         else{
           if(textRun.verticalAlign.equals("center")){  //center输出为middle
             buffer.append("vertical-align:middle;");
           }
         }
       }
       // The font name is converted with XFont.toWinName before being written; the size is
       // converted to pixels.
       buffer.append("font-family:"+XFont.toWinName(textRun.fontName)+";");
       buffer.append("font-size:"+(textRun.document.toPixels(textRun.fontSize))+"px;");
       if(textRun.bold){
         buffer.append("font-weight:bold;");
       }
       if(textRun.italic){
         buffer.append("font-style:italic;");
       }
       // When both are set, underline wins and strike-through is not written.
       if(textRun.underline>0){
         buffer.append("text-decoration:underline;");
       }
       else if(textRun.strike){
         buffer.append("text-decoration:line-through;");
       }
       if(textRun.color!=null){
         buffer.append("color:"+TextFormat.toColorString(textRun.color,false)+";");
       }
       if(textRun.background!=null){
         buffer.append("background-color:"+TextFormat.toColorString(textRun.background,false)+";");
       }
       buffer.append("\">");
       // The link sits inside the styled span, so it only wraps the run's text.
       if(textRun.href.length()>0){
         buffer.append("<a href="+hrefValue(textRun.href)+">");
       }
       // The text is escaped with the library escaper, not with encodeHtml.
       buffer.append(HexUtil.escapeHtml(textRun.getText()));
       if(textRun.href.length()>0){
         buffer.append("</a>");
       }
       buffer.append("</span>");
       writer.print(buffer.toString());
       buffer=null;
     }
     else{
       // The space keeps the empty run from collapsing to nothing in the output.
       writer.print("&nbsp;");
     }
   }
   /** 将属性对象转换为可以独立显示浏览的HTML文档 */
   public String toHtml(PropertyMap doc){
     // Builds an in-memory page with no doctype, shared CSS, form wrapper or submit script, and
     // writes every child of the given object the same way as nested content.
     StringWriter stringWriter=new StringWriter();
     PrintWriter writer=new PrintWriter(stringWriter);
     writer.println("<html>");
     writer.println("<head>");
     writer.println("<title>XDOC</title>");
     writer.println("<meta http-equiv=Content-Type content=\"text/html; charset=UTF-8\">");
     writer.println("<meta name=\"Generator\" content=\"XDOC 12.0.3\">");
     writer.println("<meta name=\"DateTime\" content=\""+DateUtil.dateTime()+"\">");
     writer.println("</head>");

     writer.println("<body>");
     writer.flush();

     // Block children flow normally; other PropertyMap children are positioned absolutely, and
     // children of other types are skipped.
     for(int i=0;i<doc.children.size();i++){
       ContentNode child=(ContentNode)doc.children.get(i);
       //输出Block元素
       if(child instanceof Block){
         writeBlock(writer,(Block)child);
       }
       else if(child instanceof PropertyMap){
         writeElement(writer,(PropertyMap)child,true);
       }
     }

     writer.println("</body>");
     writer.println("</html>");
     writer.flush();
     // Closing only affects the StringWriter, whose text is still returned below.
     writer.close();
     return stringWriter.toString();
   }
}
