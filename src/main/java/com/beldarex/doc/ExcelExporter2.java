/*
 * Converts a Document2 into an HSSF workbook with one sheet per table returned by
 * HeadingUtil.collectCells. For each table it copies header, orientation and margins, sets row
 * heights and column widths from the table's comma-separated lists, then merges, styles and writes
 * each cell, adding an image where the cell's shape needs graphical rendering. fillWorkbook stores
 * doc, workbook and the current sheet in inherited fields that mergeCells, styleCell, writeCell
 * and addImage rely on. writeExcel runs this on a new workbook and closes the stream after
 * writing.
 */
package com.beldarex.doc;

import com.hg.doc.HeadingUtil;
import java.awt.Rectangle;
import java.io.OutputStream;
import java.util.List;

import com.hg.util.IndexUtil;

import org.apache.poi.hssf.usermodel.HSSFHeader;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Writes one sheet per table from HeadingUtil.collectCells, named after the table.
 */
public class ExcelExporter2 extends ExcelExporter {

	public ExcelExporter2() {
		super(null, null);
	}

	/**
	 * 处理doc
	 * 
	 * @param doc
	 * @param workbook
	 * @throws Exception
	 */
	public void fillWorkbook(Document2 doc, HSSFWorkbook workbook) throws Exception {
		this.doc = doc;
		this.workbook = workbook;
		//设置页眉
		List tables = HeadingUtil.collectCells(doc);
		for (int tt = 0; tt < tables.size(); tt++) {
			TableBox table = (TableBox) tables.get(tt);
			// A table without a name (every element but a table) or with a name taken gets the next "SheetN".
			this.sheet = table.name.length() > 0 && workbook.getSheet(table.name) == null ? workbook.createSheet(table.name) : workbook.createSheet();

			PageLayout layout = doc.getPageLayout();
			HSSFHeader header = sheet.getHeader();
			header.setLeft(doc.getProperty("title"));

			// Landscape is chosen only when the page is strictly wider than tall.
			sheet.getPrintSetup().setLandscape(layout.width > layout.height);

			// Layout margins are divided by 96 to give inches, e.g. 144 -> 1.5 and
			// 48 -> 0.5.
			sheet.setMargin(HSSFSheet.TopMargin, layout.getTopMargin() / 96f);
			sheet.setMargin(HSSFSheet.BottomMargin, layout.getBottomMargin() / 96f);
			sheet.setMargin(HSSFSheet.LeftMargin, layout.getLeftMargin() / 96f);
			sheet.setMargin(HSSFSheet.RightMargin, layout.getRightMargin() / 96f);

			//table属性
			String[] rowHeights = table.rowHeights.split(",");
			for (int i = 0; i < rowHeights.length; i++) {
				// Heights are multiplied by 16 and widths below by 36, e.g. a row "24" becomes 384
				// and a column "96" becomes 3456.
				sheet.createRow(i).setHeight((short) (IndexUtil.toInt(rowHeights[i]) * 16));
			}
			String[] colWidths = table.colWidths.split(",");
			for (short i = 0; i < colWidths.length; i++) {
				sheet.setColumnWidth(i, (short) (IndexUtil.toInt(colWidths[i]) * 36));
			}

			//cells
			for (int r = 0; r < table.children.size(); r++) {
				TableCell cel = (TableCell) table.children.get(r);

				PropertyMap shape = cel.syncInner();
				if (cel.rowSpan > 1 || cel.colSpan > 1) {
					// Merged bounds are inclusive, e.g. row 2 with rowSpan 3 covers rows 2 to 4,
					// and every covered cell then receives the same style.
					mergeCells(cel.row, cel.column, cel.row + cel.rowSpan - 1, cel.column + cel.colSpan - 1);
					//指定合并单元的风格
					for (int i = 0; i < cel.rowSpan; i++) {
						for (int j = 0; j < cel.colSpan; j++) {
							styleCell(shape, cel.row + i, cel.column + j);
						}
					}
				} else {
					styleCell(shape, cel.row, cel.column);
				}
				if (hasValue(shape)) {
					writeCell(shape, cel.row, cel.column);
				}
				// Image-like shapes, or any shape with a shadow, stroke, gradient, fill image or
				// positive rotation, are also placed as a picture over the cell area.
				if (shape instanceof ImageBox || shape instanceof ChartBox || shape instanceof Stamp || shape instanceof GroupShape
						|| shape instanceof Sketch || shape instanceof Barcode || shape instanceof Canvas || shape instanceof BarcodeElement
						|| (shape.shadow != null && shape.shadow.length() > 0) || (shape.color != null && shape.strokeWidth > 0)
						|| (shape.gradientType != null && shape.gradientType.length() > 0) || (shape.fillImage != null && shape.fillImage.length() > 0) || shape.rotate > 0) {
					//要作为图片处理， 计算图片位置与大小
					shape.width = 0;
					shape.height = 0;
					for (int i = 0; i < cel.rowSpan; i++) {//行
						// Picture size is summed over the spanned rows and columns, with 24 and 96
						// passed as the fallback values.
						shape.height += IndexUtil.toInt((Object) rowHeights[cel.row + i], 24);
					}
					for (int i = 0; i < cel.colSpan; i++) {//列
						shape.width += IndexUtil.toInt((Object) colWidths[cel.column + i], 96);
					}
					// The rectangle holds start indices and end indices one past the span, not a
					// size: column 1 with colSpan 2 gives x 1 and width 3.
					addImage(shape, new java.awt.Rectangle(cel.column, cel.row, cel.column + cel.colSpan, cel.row + cel.rowSpan));
				}
			}
		}

	}

	public static void writeExcel(Document2 doc, OutputStream out) throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook();
		new ExcelExporter2().fillWorkbook(doc, wb);
		wb.write(out);
		out.close();
	}

}
