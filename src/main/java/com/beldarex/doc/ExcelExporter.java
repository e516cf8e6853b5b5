/*
 * Writes a document into a POI HSSF workbook as a TableExporter: it sets up sheets, row heights
 * and column widths, merged regions, cell values and styles, and pictures. Fonts are cached by
 * their attributes and styles by their attribute map, so equal cells share one workbook style.
 * Colours get custom palette slots as they are first seen. export runs the inherited process on a
 * new workbook and writes it out.
 */
package com.beldarex.doc;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.hssf.util.Region;

/**
 * 将文档按照Excel格式输出的类。
 * 
 */
public class ExcelExporter extends TableExporter {

	protected HSSFWorkbook workbook;
	protected HSSFSheet sheet;

	/**
	 * Maps a string built from name, size, flags and colour to the font created for it.
	 */
	private HashMap fontCache = new HashMap();
	/**
	 * styleKeys and styles are parallel lists: the style at each index was built from the map at
	 * the same index.
	 */
	private List styleKeys = new ArrayList();
	private List styles = new ArrayList();

	public ExcelExporter(Document2 doc, HSSFWorkbook workbook) {
		super(doc);
		this.workbook = workbook;
	}

	protected void setupSheet(int sheetNum) {
		try {
			// A missing sheet makes getSheetAt throw, and a sheet named "sheet" plus the 1-based
			// number is created instead.
			sheet = workbook.getSheetAt(sheetNum);
		} catch (Exception ex) {
			sheet = workbook.createSheet("sheet" + (sheetNum + 1));
		}

		PageLayout ps = doc.getPageLayout();
		sheet.getHeader().setLeft(doc.getProperty("title"));
		sheet.getPrintSetup().setLandscape(ps.width > ps.height);

		// Divides by 96 to give the margin in inches, so a 72-unit margin becomes 0.75.
		sheet.setMargin(HSSFSheet.TopMargin, ps.getTopMargin() / 96.0);
		sheet.setMargin(HSSFSheet.BottomMargin, ps.getBottomMargin() / 96.0);
		sheet.setMargin(HSSFSheet.LeftMargin, ps.getLeftMargin() / 96.0);
		sheet.setMargin(HSSFSheet.RightMargin, ps.getRightMargin() / 96.0);
	}

	protected void setRowHeight(int index, int height) {
		if (height < 0) {
			height = 0;
		}
		HSSFRow row = sheet.createRow(index);
		// Scales the height by 16, so 20 becomes 320.
		row.setHeight((short) (height < 0 ? 0 : (height * 16)));
	}

	protected void setColumnWidth(int index, int width) {
		// Scales the width by 36; a negative width becomes 0.
		sheet.setColumnWidth((short) index, (short) (width < 0 ? 0 : (width * 36)));
	}

	protected void mergeCells(int row, int col, int row2, int col2) {
		sheet.addMergedRegion(new Region(row, (short) col, row2, (short) col2));
	}

	protected void addImage(PropertyMap owner, Rectangle pos) throws Exception {
		// Paints the element into an ARGB image one pixel larger than its size in pixels.
		BufferedImage image = new BufferedImage(doc.toPixels(owner.width) + 1, doc.toPixels(owner.height) + 1, BufferedImage.TYPE_INT_ARGB);
		boolean hasImage = true;
		if (owner instanceof ImageBox) {
			((ImageBox) owner).paint(image.createGraphics());
			// An ImageBox with an empty src is painted but its picture is not added.
			if (((ImageBox) owner).src.length() == 0)
				hasImage = false;
		} else {
			owner.paint(image.createGraphics());
		}
		if (hasImage) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);

			// pos.width and pos.height are used as the column and row just past the picture, so it
			// runs from the start of cell (pos.x, pos.y) to the far edge (offsets 1023, 255) of
			// the cell before them.
			HSSFClientAnchor anchor = new HSSFClientAnchor(0, 0, 1023, 255, (short) pos.x, pos.y, (short) (pos.width - 1), pos.height - 1);
			anchor.setAnchorType(3);
			getDrawing(sheet).createPicture(anchor, workbook.addPicture(out.toByteArray(), HSSFWorkbook.PICTURE_TYPE_PNG));
		}
	}

	protected void writeCell(PropertyMap element, int r, int c) {
		HSSFCell cell = getOrCreateCell(sheet, r, c);
		String content = element.toString();
		// Text longer than 11 characters or starting with "0" but not "0." stays text, so "007"
		// and "0" are kept, while "0.5" and "12" are stored as numbers. Text that fails to parse
		// also stays text.
		if (content.length() > 11 || (content.startsWith("0") && !content.startsWith("0."))) {
			cell.setCellValue(new HSSFRichTextString(content));
		} else {
			try {
				Double.valueOf(content);
				cell.setCellValue(Double.valueOf(content).doubleValue());
			} catch (Exception ex) {
				cell.setCellValue(new HSSFRichTextString(content));
			}

		}
	}

	private HSSFFont getFont(String name, int size, boolean isBold, boolean isItalic, boolean isUnderline, Color c) {
		String key = name + "," + size + "," + isBold + "," + isItalic + "," + isUnderline + "," + c;
		HSSFFont font = (HSSFFont) fontCache.get(key);

		if (font == null) {
			font = workbook.createFont();
			// The size is scaled by 0.7 and truncated before toPixels gives the point height.
			font.setFontHeightInPoints((short) doc.toPixels((int) (size * 0.7)));
			font.setFontName(name);
			font.setItalic(isItalic);

			if (isUnderline) {
				font.setUnderline(HSSFFont.U_SINGLE);
			}

			if (isBold) {
				font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
			}

			if (c != null) {
				font.setColor(findColorIndex(workbook, c));
			}

			fontCache.put(key, font);
		}

		return font;
	}

	protected void styleCell(PropertyMap element, int r, int c) {
		HSSFCell cell = getOrCreateCell(sheet, r, c);
		cell.setCellStyle(getCellStyle(element));
	}

	/**
	 * Looks through the cached maps in order and reuses the first equal one, otherwise builds a
	 * style and caches it with its map.
	 */
	private HSSFCellStyle getCellStyle(PropertyMap element) {
		HSSFCellStyle cellStyle = null;
		HashMap map = buildStyleMap(element);

		for (int i = 0; i < styleKeys.size(); i++) {
			if (sameStyle(map, (HashMap) styleKeys.get(i))) {
				cellStyle = (HSSFCellStyle) styles.get(i);
				break;
			}
		}

		if (cellStyle == null) {
			cellStyle = createCellStyle(map);
			styleKeys.add(map);
			styles.add(cellStyle);
		}

		return cellStyle;
	}

	/**
	 * Equal when both maps have the same size and every key of the first maps to an equal value in
	 * the second. Fonts come from fontCache, so equal font settings give the same font object.
	 */
	private boolean sameStyle(HashMap style1, HashMap style2) {
		if (style1.size() == style2.size()) {
			Iterator it = style1.keySet().iterator();

			while (it.hasNext()) {
				String key = (String) it.next();
				if (!style1.get(key).equals(style2.get(key))) {
					return false;
				}
			}

			return true;
		}
		return false;
	}

	private HSSFCellStyle createCellStyle(HashMap map) {
		HSSFCellStyle cellStyle = workbook.createCellStyle();
		// VerticalAlignment is always present in the map; the other settings apply only when their
		// keys were put.
		cellStyle.setVerticalAlignment(((Short) map.get("VerticalAlignment")).shortValue());

		if (map.containsKey("FillPattern")) {
			cellStyle.setFillPattern(((Short) map.get("FillPattern")).shortValue());
			cellStyle.setFillForegroundColor(((Short) map.get("FillForegroundColor")).shortValue());
		}

		if (map.containsKey("BorderColor")) {
			short color = ((Short) map.get("BorderColor")).shortValue();
			short weight = ((Short) map.get("BorderWeight")).shortValue();

			cellStyle.setLeftBorderColor(color);
			cellStyle.setBorderLeft(weight);
			cellStyle.setRightBorderColor(color);
			cellStyle.setBorderRight(weight);
			cellStyle.setTopBorderColor(color);
			cellStyle.setBorderTop(weight);
			cellStyle.setBottomBorderColor(color);
			cellStyle.setBorderBottom(weight);
		}

		if (map.containsKey("Alignment")) {
			cellStyle.setAlignment(((Short) map.get("Alignment")).shortValue());
			cellStyle.setFont((HSSFFont) map.get("Font"));
			cellStyle.setWrapText(true);
		}

		return cellStyle;
	}

	private HashMap buildStyleMap(PropertyMap element) {
		HashMap map = new HashMap();

		if (element.verticalAlign.equals("bottom")) {
			map.put("VerticalAlignment", new Short(HSSFCellStyle.VERTICAL_BOTTOM));
		} else if (element.verticalAlign.equals("center")) {
			map.put("VerticalAlignment", new Short(HSSFCellStyle.VERTICAL_CENTER));
		} else {
			map.put("VerticalAlignment", new Short(HSSFCellStyle.VERTICAL_TOP));
		}

		if (element.fillColor != null) {
			map.put("FillPattern", new Short(HSSFCellStyle.SOLID_FOREGROUND));

			map.put("FillForegroundColor", new Short(findColorIndex(workbook, element.fillColor)));
		}

		if (element.color != null) {
			// Picks among four border weights from whether the stroke is wider than 1 and whether
			// strokeStyle is other than "0", and uses it on all four sides.
			int weight;
			if (element.strokeWidth > 1.0) {
				if (!element.strokeStyle.equals("0")) {
					weight = 9;
				} else {
					weight = 5;
				}
			} else {
				if (!element.strokeStyle.equals("0")) {
					weight = 7;
				} else {
					weight = 1;
				}
			}
			map.put("BorderColor", new Short(findColorIndex(workbook, element.color)));
			map.put("BorderWeight", new Short((short) weight));
		}

		// Alignment and font come only from the first TextRun of the first Block, and only when it
		// has text.
		if (element.children.size() > 0 && element.children.get(0) instanceof Block) {
			Block block = (Block) element.children.get(0);
			if (block.children.size() > 0 && block.children.get(0) instanceof TextRun) {
				TextRun text = (TextRun) block.children.get(0);
				if (text.text.length() > 0) {
					if (block.align.equals("right")) {
						map.put("Alignment", new Short(HSSFCellStyle.ALIGN_RIGHT));
					} else if (block.align.equals("center")) {
						map.put("Alignment", new Short(HSSFCellStyle.ALIGN_CENTER));
					} else {
						map.put("Alignment", new Short(HSSFCellStyle.ALIGN_LEFT));
					}

					map.put("Font", getFont(XFont.toWinName(text.fontName), text.fontSize, text.bold, text.italic, text.underline > 0, text.color));
				}
			}
		}

		return map;
	}

	private HSSFPatriarch drawing;
	private HSSFSheet drawingSheet;
	private HashMap colorIndex = new HashMap();
	private ArrayList paletteColors;

	private HSSFPatriarch getDrawing(HSSFSheet sheet) {
		// The patriarch is reused while the sheet stays the same and made anew when the sheet
		// changes.
		if (drawingSheet != sheet || drawing == null) {
			drawing = sheet.createDrawingPatriarch();
			drawingSheet = sheet;
		}
		return drawing;
	}

	private short findColorIndex(HSSFWorkbook workbook, Color color) {
		HSSFPalette palette = workbook.getCustomPalette();

		// Each distinct Color is cached so it gets one slot.
		if (colorIndex.containsKey(color)) {
			return ((Short) colorIndex.get(color)).shortValue();
		}

		if (paletteColors == null) {
			paletteColors = new ArrayList();
			HashMap cmap = new HashMap();
			cmap.putAll(HSSFColor.getIndexHash());
			paletteColors.addAll(cmap.keySet());
		}

		// Slots are taken in the order of paletteColors, one per new colour, and the slot's RGB is
		// overwritten. Once every slot is used, new colours get index 0.
		if (paletteColors.size() > colorIndex.size()) {
			Short index = new Short(((Integer) paletteColors.get(colorIndex.size())).shortValue());
			palette.setColorAtIndex(index, (byte) color.getRed(), (byte) color.getGreen(), (byte) color.getBlue());
			colorIndex.put(color, index);
			return index.shortValue();
		} else {
			return 0;
		}
	}

	/**
	 * Creates the row and then the cell only when they are absent, so repeated calls return the
	 * same cell.
	 */
	protected static HSSFCell getOrCreateCell(HSSFSheet sheet, int row, int col) {
		HSSFRow sheetrow = sheet.getRow(row);
		if (sheetrow == null) {
			sheetrow = sheet.createRow(row);
		}
		HSSFCell cell = sheetrow.getCell((short) col);
		if (cell == null) {
			cell = sheetrow.createCell((short) col);
		}
		return cell;
	}

	/**
	 * 将文档导出成Excel格式。
	 * 
	 * @param doc
	 * @param out
	 *            输出流
	 * @throws Exception
	 */
	public static void export(Document2 doc, OutputStream out) throws Exception {
		HSSFWorkbook hwb = new HSSFWorkbook();
		// The caller's stream is closed after the workbook is written.
		new ExcelExporter(doc, hwb).process();
		hwb.write(out);
		out.close();
	}

}
