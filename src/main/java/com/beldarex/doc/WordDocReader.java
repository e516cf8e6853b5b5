/*
 * Converts a Word binary document, parsed with Apache POI HWPF, into the Document2 model of
 * blocks, text runs, images and tables. read hands the whole document range to readParagraphs,
 * which builds one Block per paragraph and calls readTable on reaching a table's first paragraph.
 * readTable in turn calls readParagraphs for each cell with table handling switched off.
 * columnEdges supplies the grid of column boundaries that columnSpan and rowSpan measure against.
 * The instance keeps list-numbering state across paragraphs, so one reader should process one
 * document from start to end.
 */
package com.beldarex.doc;

import com.hg.doc.ImageLoader;
import com.hg.doc.HeadingUtil;
import java.awt.Color;
import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.model.ListLevel;
import org.apache.poi.hwpf.model.ListTables;
import org.apache.poi.hwpf.model.PicturesTable;
import org.apache.poi.hwpf.usermodel.CharacterRun;
import org.apache.poi.hwpf.usermodel.Paragraph;
import org.apache.poi.hwpf.usermodel.Picture;
import org.apache.poi.hwpf.usermodel.Range;
import org.apache.poi.hwpf.usermodel.Table;
import org.apache.poi.hwpf.usermodel.TableCell;
import org.apache.poi.hwpf.usermodel.TableRow;

import com.hg.util.HexUtil;

public class WordDocReader {
    private ListTables listTables;
    /**
     * Divisor from twips to layout units; a twip is 1/1440 inch, so 15 gives 96 units per inch.
     */
    private static int twipsPerUnit=15;
    /**
     * One slot per list depth 0 to 8, holding the ListLevel last seen at that depth;
     * listNumberText counts by changing their start values.
     */
    private ListLevel[] listLevels=new ListLevel[9];
    /**
     * Depth of the previous numbered paragraph, -1 until the first one is seen.
     */
    private int lastListLevel=-1;

    public Document2 read(InputStream in,Map options) throws Exception{
        Document2 doc=new Document2();
        HWPFDocument hwpfDocument = new HWPFDocument(in);
		listTables=hwpfDocument.getListTables();
        //处理段落里的图片
        PicturesTable pics = hwpfDocument.getPicturesTable();
        PropertyMap box=new PropertyMap(doc);
        // listTables must be set before this call because listNumberText is reached from inside
        // it; the first-page option caps the top-level range only.
        box=readParagraphs(hwpfDocument.getRange(),pics,box,true,HeadingUtil.isFirstPage(options));
		HeadingUtil.finishElements(box);
        doc.blocks.addAll(box.children);
        SummaryInfoWriter.write(doc,hwpfDocument.getSummaryInformation());
        return doc;
    }

    /**
     * Appends to box.children and returns the same box. Cells pass handleTable false so their
     * paragraphs are not taken as a new table, and maxPage true stops after index 50, so at most
     * 51 paragraphs are read.
     */
    private PropertyMap readParagraphs(Range para,PicturesTable pics,PropertyMap box,boolean handleTable,boolean maxPage)throws IOException{
        int nb=para.numParagraphs();
        Paragraph p=null;
        boolean tableHandled=false;
        for (int j = 0; j < nb; j++) {
            try{
                p=para.getParagraph(j);
            }catch(Exception e){
                continue;
            }
            if (maxPage && j>50){
                return box;
            }
            // A break before this paragraph is stored on the preceding child when that child is a
            // Block; for the first paragraph it is dropped.
            if (box.children.size()>0 && box.children.get(box.children.size()-1) instanceof Block && p.pageBreakBefore()){
                ((Block)box.children.get(box.children.size()-1)).pageBreak=true;
            }
            // A table's paragraphs are consecutive, so only the first one adds the table and the
            // rest are skipped until a non-table paragraph resets the flag. A table that fails to
            // read adds nothing but is still marked handled.
            if (p.isInTable() && handleTable){
                if (!tableHandled){
                    try{
                        box.children.add(readTable(box.document,pics,para.getTable(p)));
                    }catch(Exception e){
                        //忽略
                    }
                    tableHandled=true;
                }
                continue;
            }
            tableHandled=false;
            Block bbox=new Block(box.document);
            // Style indexes 0 to 3 are taken directly as the heading level.
            if (p.getStyleIndex()<4){
                bbox.headingLevel=p.getStyleIndex();
            }
			// Justification 1 centers and 2 right-aligns; other values keep the Block's default
			// alignment.
			if (p.getJustification()==1){
				bbox.align="center";
			}else if (p.getJustification()==2){
                bbox.align="right";
            }
            box.children.add(bbox);
            bbox.lineSpacing=4;
            // For example, 720 twips gives 48 units; a negative indent is clamped to 0.
            bbox.leftIndent=p.getIndentFromLeft()/twipsPerUnit;
            if (bbox.leftIndent<0){
                bbox.leftIndent=0;
            }
            // One tab per 420 twips, for example 840 gives two tabs; under 420 the run is empty.
            if (p.getFirstLineIndent()>0){
                TextRun tbox=new TextRun(box.document);
                tbox.text=HexUtil.repeat("\t", p.getFirstLineIndent()/420);
                bbox.children.add(tbox);
            }
            int nr=p.numCharacterRuns();
            for (int k = 0; k < nr; k++) {
                CharacterRun run = p.getCharacterRun(k);
                if (run.isMarkedDeleted()){
                    continue;
                }
                // Spacing comes from the first run only, and stays 4 if that run is deleted. With
                // spacing before 624 and font size 24 half-points this gives 624/312=2 times 16 =
                // 32; without spacing, 24/3 = 8. Results under 4 are raised to 4.
                if (k==0){
                    if (p.getSpacingBefore()>0){
                        bbox.lineSpacing=p.getSpacingBefore()/312* (run.getFontSize()*2/3);
                    }else{
                        bbox.lineSpacing=run.getFontSize()/3;
                    }
                    if (bbox.lineSpacing<4){
                        bbox.lineSpacing=4;
                    }
                }
                if (pics.hasPicture(run)){
                    ImageBox ibox=new ImageBox(box.document);
                    Picture pic = pics.extractPicture(run, true);
                    ibox.src =encodeImage(pic.getContent());
                    ibox.width=pic.getWidth();
                    ibox.height=pic.getHeight();
					// If POI gives -1 for either dimension, one autosize layout takes the size
					// from the image before returning to normal mode.
					if (ibox.width==-1 || ibox.height==-1){
						ibox.sizeMode="autosize";
						ibox.layout();
						ibox.sizeMode="normal";
					}
					double pw=box.document.getPageLayout().getContentWidth();
                    // Images wider than the room left of the indent are scaled keeping proportion,
                    // for example 800 by 400 with 600 of room becomes 600 by 300.
                    if (ibox.width>pw-bbox.leftIndent){
                        ibox.height=(int)(ibox.height*((pw-bbox.leftIndent)/ibox.width));
                        ibox.width=(int)(pw-bbox.leftIndent);
                    }    
                    bbox.children.add(ibox);
					// Any picture centers the whole paragraph.
					bbox.align="center";
                }else if (!run.isSpecialCharacter()){
                    String txt=stripControlChars(run.text());
                    String tx=txt.trim();
                    // Skips bare paragraph marks, empty text and leftover field-code text, so only
                    // the shown results of fields become text.
                    if (txt.equals("\r")||txt.length()==0||
                            tx.startsWith("TOC \\o")||                  //目录
                            (tx.startsWith("HYPERLINK \\l \"") && txt.endsWith("\"")) || //跳转到内部书签
                            tx.startsWith("HYPERLINK \"http")||           //外部URL
                            tx.startsWith("HYPERLINK \"file:")||
                            tx.endsWith("\\t \"_blank\"")||          //超链接的后半部
                            (tx.startsWith("PAGEREF _Toc") && txt.endsWith("\\h "))|| 
                            tx.startsWith("SHAPE  \\* MERGEFORMAT")||   //SHAPE xx开头的另一种类型的
							tx.endsWith("\\* MERGEFORMAT")  //超链接的小尾巴
							){
                        continue;
                    }

                    TextRun tbox=new TextRun(box.document);
                    tbox.setText(txt);
                    if (tbox.text.endsWith("\r")){
                        tbox.text=tbox.text.substring(0,tbox.text.length()-1);
                    }
                    
                    if (run.isBold()){
                        tbox.bold=true;
                    }
                    if (run.isItalic()){
                        tbox.italic=true;
                    }
                    // -1 means no explicit color, leaving the default.
                    if (run.getIco24()!=-1){
                        Color c=new Color(run.getIco24());
                        tbox.color=new Color(c.getBlue(), c.getGreen(), c.getRed()); //把红色与蓝色互换
                    }
                    tbox.shadow=run.isShadowed();
                    tbox.fontName=XFont.toInnerName(run.getFontName());
                    // Half-points times 2/3, for example 24 (12 pt) gives 16.
                    tbox.fontSize=run.getFontSize()*2/3;
                    // Superscript halves the size and aligns to the top; subscript only halves it,
                    // for example 16 becomes 8.
                    if (run.getSubSuperScriptIndex()==1){
                        //上标
                        tbox.verticalAlign="top";
                        tbox.fontSize /=2;
                    }else if (run.getSubSuperScriptIndex()==2){
                        //下标
                        tbox.fontSize /=2;
                    }
                    // Any underline style counts as a single underline.
                    tbox.underline=run.getUnderlineCode()>0?1:0;
                    tbox.strike=run.isMarkedDeleted() ||
                            run.isStrikeThrough() || run.isDoubleStrikeThrough();
                    tbox.shadow=run.isShadowed();
                    tbox.letterSpacing=run.getCharacterSpacing()/twipsPerUnit;
                    bbox.children.add(tbox);
                }
            }
            // The prefix is added after the runs so it joins the first TextRun. If the paragraph
            // starts with an image or is empty, a new box goes in front.
            if (this.listTables!=null && p.getIlfo()>0){
                String ms=listNumberText(listTables,p);
                if (ms.length()>0){
                    if (bbox.children.size()>0 && bbox.children.get(0) instanceof TextRun){
                        TextRun tbox=(TextRun)bbox.children.get(0);
                        tbox.text=ms+tbox.text;
                    }else{
                        TextRun tbox=new TextRun(bbox.document);
                        tbox.text=ms;
                        bbox.children.add(0,tbox);
                    }
                }
            }
        }
        return box;
    }

    /**
     * On any exception the image gets an empty source instead of failing the read.
     */
    private String encodeImage(byte[] data){
        try{
            Image image=ImageIO.read(new ByteArrayInputStream(data));
            return ImageLoader.toPngDataUrl(image);
        }catch(Exception e){
            return "";
        }
    }

    /**
     * Returns a Block holding one TableBox. Row heights come from every row, but column widths and
     * total width come only from row 0. The grid is computed, laid out once with autoheight so
     * rows fit their content, then set back to normal.
     */
    private Object readTable(Document2 doc,PicturesTable pics,Table table) throws IOException{
        Block bbox=new Block(doc);
        bbox.lineSpacing=4;
        TableBox tbox=new TableBox(doc);
        //row sizing and spacing
        int nr=table.numRows();
        StringBuffer sb=new StringBuffer();
        int allWidth=0;
        ArrayList widths=new ArrayList();
        int[] edges = columnEdges(table);   //计算总的边界线
        for (int i = 0; i < nr; i++) {
            TableRow tableRow = table.getRow(i);
            if (i>0){
                sb.append(",");
            }
            // For example, 360 twips gives 24; a row without a positive height gets 24.
            if (tableRow.getRowHeight()>0){
                sb.append(tableRow.getRowHeight()/twipsPerUnit);
            }else{
                sb.append(24);
            }
            int col=0;
            int ncell=tableRow.numCells();
            for (int c = 0; c < ncell; c++) {
                TableCell cell = tableRow.getCell(c);
                // A continuation cell of a vertical merge adds no TableCell but still advances the
                // grid column.
                if (cell.isVerticallyMerged() && !cell.isFirstVerticallyMerged()){
                    col +=columnSpan(edges,col,cell);
                }else{
                    com.beldarex.doc.TableCell cbox=new com.beldarex.doc.TableCell(doc);
                    cbox.sizeMode="autoheight";
                    // col is the grid column, not the cell index c, so merged and spanning cells
                    // move later cells to their true grid position.
                    cbox.row=i;
                    cbox.column=col;
                    int colSpan=columnSpan(edges,col,cell);
                    col +=colSpan;
                    if (colSpan>1){
                        cbox.colSpan=colSpan;
                    }
                    int rowSpan=rowSpan(table,edges,i,c,cell);
                    if (rowSpan>1){
                        cbox.rowSpan=rowSpan;
                    }
                    // Any error in a cell's content, even a Throwable, leaves that cell partly or
                    // fully empty but keeps the table.
                    try{
                        readParagraphs(cell, pics, cbox,false,false);
                    }catch(Throwable e){}
                    // A spanning cell's width is split evenly, for example 3000 twips over 2
                    // columns adds 200 to the total and two widths of 100.
                    if (i==0){
                        allWidth +=cell.getWidth()/twipsPerUnit;
                        if (colSpan>1){
                            int w2=cell.getWidth()/twipsPerUnit/colSpan;
                            for (int k = 0; k < colSpan; k++) {
                                widths.add(new Integer(w2));
                            }
                        }else{
                            widths.add(new Integer(cell.getWidth()/twipsPerUnit));
                        }
                    }
                    tbox.children.add(cbox);
                }
            }
        }
        tbox.rowHeights=sb.toString();

        sb.setLength(0);
        for (int k = 0; k < widths.size(); k++) {
            if (k>0){
                sb.append(",");
            }
            sb.append(widths.get(k));
        }
        tbox.colWidths=sb.toString();

        bbox.children.add(tbox);
        tbox.width=allWidth;
        tbox.computeGrid();
        tbox.sizeMode="autoheight";
        tbox.layout();
        tbox.sizeMode="normal";
        return bbox;
    }

    /**
     * Keeps tab, CR and LF and removes every other ISO control character.
     */
    private static String stripControlChars(String s){
        StringBuffer sb=new StringBuffer();
        for (int i=0;i<s.length();i++){
            char c=s.charAt(i);
            if (!Character.isISOControl(c) || c=='\t' || c=='\r' || c=='\n'){
                sb.append(c);
            }
        }
        return sb.toString();
    }

    //根据table计算所有的边界线
    static int[] columnEdges(Table t) {
        Set columns = new TreeSet();
        for (int i = 0; i < t.numRows(); i++) {
            TableRow r = t.getRow(i);
            for (int c = 0; c < r.numCells(); c++) {
                TableCell cl = r.getCell(c);
                columns.add(new Integer(cl.getLeftEdge()));
                columns.add(new Integer(cl.getLeftEdge() + cl.getWidth()));
            }
        }
        Object[] oc = columns.toArray(new Integer[columns.size()]);
        int[] edges = new int[oc.length];
        for (int i = 0; i < oc.length; i++) {
            edges[i] = ((Integer) oc[i]).intValue();
        }
        return edges;
    }

    /**
     * Counts edges from cellIndex that lie left of the cell's right edge; with {0,1000,2000} the
     * wide cell at column 0 counts 0 and 1000, span 2. The loop has no bound check, so the cell's
     * right edge must be in the array at or after cellIndex, which holds when both come from the
     * same table.
     */
    protected int columnSpan(int[] columnEdges,int cellIndex,TableCell cell){
        int cnt=0;
        int colWidth=cell.getLeftEdge()+cell.getWidth();
        for (int i=cellIndex;columnEdges[i]<colWidth;i++){
            cnt++;
        }
        return cnt;
    }

    //计算所占据的行数
    protected int rowSpan(Table table, int[] columnEdges, int row,int col,TableCell cell) {
        // Only the first cell of a vertical merge spans rows; every other cell spans 1.
        if (!cell.isFirstVerticallyMerged()) {
            return 1;
        }
        int nr = table.numRows();
        int rowSpan = 1;
        for (int r = row+1; r < nr; r++) {
            TableRow nextRow = table.getRow(r);
            // col is the cell's index within its row, so a following row with fewer cells ends the
            // span.
            if (col>=nextRow.numCells()){
                break;
            }
            boolean otherCell = false;
            int c2=0;
            for (int a = 0; a<nextRow.numCells(); a++) {
                TableCell nextRowCell = nextRow.getCell(a);
                // A row whose cells are all continuations or have zero span leaves otherCell
                // false, and is neither counted nor allowed to end the span.
                if ((nextRowCell.isVerticallyMerged() && !nextRowCell.isFirstVerticallyMerged())) {
                    c2 += columnSpan(columnEdges,c2,nextRowCell);
                }else{
                    int span=columnSpan(columnEdges,c2,nextRowCell);
                    c2 += span;
                    if (span!=0)
                    {
                        otherCell=true;
                        break;
                    }
                }
            }
            // Otherwise the span grows while the cell at the same index continues the merge and
            // ends at the first row where it does not.
            if (otherCell){
                TableCell nextRowCell = nextRow.getCell(col); //col>=nextRow.numCells()已经处理
                if (nextRowCell.isVerticallyMerged() && !nextRowCell.isFirstVerticallyMerged()) {
                    rowSpan++;
                }else{
                    break;
                }
            }
        }
        return rowSpan;
    }

    /**
     * The level's number text mixes literal characters with placeholder characters below 9, each
     * naming a list level whose counter is inserted. Counting works by changing the start values
     * of POI's ListLevel objects, so each call advances the numbering. Returns the prefix plus a
     * space, or an empty string when there is no level or number text.
     */
    public String listNumberText(ListTables listTables,Paragraph p){
        int id=listTables.getOverride(p.getIlfo()).getLsid();
        ListLevel listLevel= listTables.getLevel(id,p.getIlvl());
        try{
            if (listLevel==null || listLevel.getNumberText()==null)
                return "";
        }catch(Exception e){
            return "";
        }

        StringBuffer sb=new StringBuffer();
        char[] nums=listLevel.getNumberText().toCharArray();
        ListLevel level=null;
        int levelsFound=-1;
        for (int i = 0; i < nums.length; i++) {
            char c=nums[i];
            // levelsFound ends as the number of placeholders minus one, which is taken as this
            // paragraph's depth.
            if (c<9){
                level=listTables.getLevel(id,c);
                levelsFound++;
                this.listLevels[levelsFound]=level;
            }
        }
        //同级再次出现时序号加一，下级序号重置为1
        if (levelsFound>=0){
            // For example, items at depth 1 after another at depth 1 or 2 step from 1 to 2. A
            // deeper item, or the first call with lastListLevel -1, keeps its current start value.
            if (levelsFound<=lastListLevel){
                this.listLevels[levelsFound].setStartAt(this.listLevels[levelsFound].getStartAt()+1);
            }
            for (int k=levelsFound+1;k<this.listLevels.length;k++){
                if (this.listLevels[k]!=null){
                    this.listLevels[k].setStartAt(1);
                }
            }
            lastListLevel=levelsFound;
        }

        for (int i = 0; i < nums.length; i++) {
            char c=nums[i];
            if (c<9){
                level=listTables.getLevel(id,c);
                // Each placeholder uses its own level's counter but the number format of this
                // paragraph's level.
                sb.append(ListNumberFormatter.format(level.getStartAt(),listLevel.getNumberFormat()));
            }else{
                sb.append(c);
            }
        }
        sb.append(" ");
        return sb.toString();
    }
}
