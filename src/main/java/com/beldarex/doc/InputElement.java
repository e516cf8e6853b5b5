package com.beldarex.doc;

import com.hg.doc.ImageLoader;
import com.hg.doc.HeadingUtil;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.ClsUtil;
import com.hg.util.HgException;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JSlider;

/**
 * Entry of input element in content.
 * 
 */
public class InputElement extends PropertyMap {

	/** Input type e.g. "text", set in attribute "type". */
	public String inputType;
	/** Value of the input. */
	public String value;
	/**
	 * Option string used if type is radio, check, list, select or combo.
	 * Contains value-name pairs separated by new line characters, or value
	 * only if value and name are the same
	 * 
	 * @see com.beldarex.doc.InputElement#inputType
	 */
	public String option;
	public static boolean ignored = false;
	/** Optional data type of the value */
	public String dataType;
	/** Content of attribute notNull, i.e. "true" or "false" */
	public String notNull;
	/** Content of attribute enable, i.e. "true" or "false" */
	public String enable;
	/** Font attributes in format name1=value1;...;style=value1,...,valueN */
	public String font;
	/** Optional lower limit for form input elements */
	public String minValue;
	/** Optional upper limit for form input elements */
	public String maxValue;
	/** Optional format string */
	public String format;
	/** Optional minimum length of string e.g. for form input elements */
	public String minLength;
	/** Optional maximum length of string e.g. for form input elements */
	public String maxLength;
	/** Optional regular expression for form input elements */
	public String regExp;
	/** Optional tip text for the regular expression */
	public String regTip;
	/** Hint shown in an empty form field. */
	public String placeholder;
	/**
	 * Transformation target type, e.g. "input", "rect", "stext", "table",
	 * "barcode", "chart", "path" or "gshape".
	 */
	public String tarType;
	/** Conversion of the value on output, e.g. "rmb" (the amount in Chinese capitals). */
	public String convert;
	/** Frame drawn around the field, e.g. "rect". */
	public String frameType;
	/** Statistic a "stat" field shows, e.g. "sum". */
	public String statType;
	/** Index of the field in a repeated group (a column of an input table), and how often it repeats. */
	public int index;
	public int repeat;
	/** Cached item component */
	public JComponent component;

	/**
	 * The copy is rebuilt from attributes. The cached component is not an attribute, so it is
	 * never shared with the copy.
	 */
	protected ContentNode createCopy(Document2 doc) {
		return new InputElement(doc, toMap());
	}

	/**
	 * Create element for document and set attributes from map.
	 * 
	 * @param doc
	 *            document of the element
	 * @param props
	 *            attributes as map
	 */
	public InputElement(Document2 doc, HashMap props) {
		super(doc, props);
	}

	/**
	 * Create element for document and set default values for attributes.
	 * 
	 * @param doc
	 *            document of the element
	 */
	public InputElement(Document2 doc) {
		super(doc);
	}

	/**
	 * Every string field starts non-null. The code below calls equals, length and split on these
	 * fields without null checks.
	 */
	protected void initDefaults() {
		super.initDefaults();
		type = "input";
		inputType = "text";
		value = "";
		option = "";
		dataType = "";
		notNull = "false";
		enable = "true";
		font = "";
		format = "";
		minLength = "";
		maxLength = "";
		minValue = "";
		maxValue = "";
		regExp = "";
		regTip = "";
		placeholder = "";
		tarType = "";
		convert = "";
		frameType = "";
		statType = "";
	}

	/**
	 * Keys missing from props keep their current field values.
	 */
	public void load(HashMap props) {
		super.load(props);

		inputType = com.hg.util.StringUtil.getString(props, "type", inputType);
		value = com.hg.util.StringUtil.getString(props, "value", value);
		option = com.hg.util.StringUtil.getString(props, "option", option);
		minLength = com.hg.util.StringUtil
				.getString(props, "minLength", minLength);
		maxLength = com.hg.util.StringUtil
				.getString(props, "maxLength", maxLength);
		notNull = com.hg.util.StringUtil.getString(props, "notNull", notNull);
		dataType = com.hg.util.StringUtil.getString(props, "dataType", dataType);
		enable = com.hg.util.StringUtil.getString(props, "enable", enable);
		font = com.hg.util.StringUtil.getString(props, "font", font);
		// A change to any of these keys drops the cached component, and the next paintUnderline
		// builds a new one from the current attributes.
		if (props.containsKey("type") || props.containsKey("font")
				|| props.containsKey("value") || props.containsKey("enable")
				|| props.containsKey("fillColor") || props.containsKey("option"))
			component = null;
		format = com.hg.util.StringUtil.getString(props, "format", format);
		minValue = com.hg.util.StringUtil.getString(props, "minValue", minValue);
		maxValue = com.hg.util.StringUtil.getString(props, "maxValue", maxValue);
		regExp = com.hg.util.StringUtil.getString(props, "regExp", regExp);
		regTip = com.hg.util.StringUtil.getString(props, "regTip", regTip);
		placeholder = com.hg.util.StringUtil.getString(props, "placeholder", placeholder);
		tarType = com.hg.util.StringUtil.getString(props, "tarType", tarType);
		convert = com.hg.util.StringUtil.getString(props, "convert", convert);
		frameType = com.hg.util.StringUtil.getString(props, "frameType", frameType);
		statType = com.hg.util.StringUtil.getString(props, "statType", statType);
		index = com.hg.util.StringUtil.getInt(props, "index", index);
		repeat = com.hg.util.StringUtil.getInt(props, "repeat", repeat);
	}

	/**
	 * Option attribute; for choice types without option the value is used
	 * instead.
	 * 
	 * @return effective value of option attribute of this element
	 */
	private String getEffectiveOption() {
		// This type list includes "pcheck" but not "combo". The option parsing in createElement
		// uses a different list.
		if ((inputType.equals("radio") || 
			 inputType.equals("check") || 
			 inputType.equals("pcheck") ||
			 inputType.equals("list") || 
			 inputType.equals("select")) && 
			option.length() == 0)
			return value;
		else
			return option;
	}

	public HashMap toMap() {
		HashMap props = super.toMap();
		
		props.put("type", inputType);
		props.put("option", option);
		props.put("value", value);
		props.put("minLength", minLength);
		props.put("maxLength", maxLength);
		props.put("notNull", notNull);
		props.put("dataType", dataType);
		props.put("enable", enable);
		props.put("font", font);
		props.put("format", format);
		props.put("minValue", minValue);
		props.put("maxValue", maxValue);
		props.put("regExp", regExp);
		props.put("regTip", regTip);
		props.put("placeholder", placeholder);
		props.put("tarType", tarType);
		props.put("convert", convert);
		props.put("frameType", frameType);
		props.put("statType", statType);
		props.put("index", String.valueOf(index));
		props.put("repeat", String.valueOf(repeat));
		// Extra attributes are added last, so they override standard keys of the same name.
		props.putAll(attributes);
		return props;
	}

	private HashMap toItemAttributes() {
		HashMap props = new HashMap();
		
		props.put("option", getEffectiveOption());
		props.put("value", value);
		props.put("tooltip", tooltip);
		if (fillColor != null)
			props.put("color", com.hg.util.TextFormat.format(fillColor));
		props.put("minLength", minLength);
		props.put("maxLength", maxLength);
		props.put("notNull", notNull);
		props.put("dataType", dataType);
		props.put("enable", enable);
		props.put("visible", visible);
		props.put("font", buildFontString());
		props.put("format", format);
		props.put("minValue", minValue);
		props.put("maxValue", maxValue);
		props.put("regExp", regExp);
		props.put("regTip", regTip);
		
		return props;
	}

	/** The font attributes as a map: "name=A;size=12;bold=true" gives name, size and bold. */
	public HashMap getFontMap() {
		HashMap map = new HashMap();
		String[] parts = font.split(";");
		for (int i = 0; i < parts.length; i++) {
			int eq = parts[i].indexOf('=');
			if (eq > 0)
				map.put(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1));
		}
		return map;
	}

	/**
	 * Build font string for the Item component from the font attribute of
	 * this element.
	 * 
	 * @return Item font format
	 */
	private String buildFontString() {
		StringBuffer result = new StringBuffer();
		final String[] font_parts = font.split(";");
		for (int u = 0; u < font_parts.length; u++) {
			if (result.length() > 0)
				result.append(";");
			final String[] fontNameValue = font_parts[u].split("=");
			// Only a "name=value" part is rebuilt from its first two pieces. Example: "name=a=b"
			// becomes "name=a". All other parts pass through unchanged, and an empty font gives an
			// empty string.
			if (fontNameValue.length > 1 && fontNameValue[0].equals("name")) {
				result.append(fontNameValue[0]).append("=")
						.append(fontNameValue[1]);
			} else
				result.append(font_parts[u]);
		}
		return result.toString();
	}

	protected void paintUnderline(Graphics2D graphics, Shape bounds) {
		// No SWF target, no graphics of com.hg.jpd, not hidden
		if (!ClsUtil.getSimpleName(graphics).equals("SWFGraphics2D")
				&& !graphics.getClass().getName().startsWith("com.hg.jpd.")
				&& !inputType.equals("hidden")) {
			Rectangle rect = getBounds();
			// The line width is truncated here. Example: inset 2 and lineWidth 1.5 give space 3,
			// so the width shrinks by 6.
			final int space = margin 
					+ (int) strokeWidth;
			rect.setBounds(rect.x + space, rect.y + space, rect.width - space
					* 2, rect.height - space * 2);
			if (component == null) {
				component = new com.hg.jpd.Item(name, rect, inputType,
						toItemAttributes()).getComp();
			}
			component.setBounds(rect);
			// The slider follows the longer side. A square or taller box is vertical.
			if (component instanceof JSlider)
				((JSlider) component).setOrientation(rect.width > rect.height ? JSlider.HORIZONTAL
						: JSlider.VERTICAL);

			try {
				com.hg.jpd.Item.paintComp(graphics, component);
			} catch (Throwable ex) {
				// Ignore painting problems of the component
			}
		}
		// Ordinary underline formatting
		if (font.indexOf("underline") >= 0) {
			final String[] font_parts = font.split(";");
			int underline_level = 0;
			Color line_color = Color.black;
			for (int u = 0; u < font_parts.length; u++) {
				final String[] font_value = font_parts[u].split("=");
				if (font_value.length > 1) {
					if (font_value[0].equals("style")) {
						final String[] font_styles = font_value[1].split(",");
						for (int k = 0; k < font_styles.length; k++) {
							// A bare "underline" means level 1. A suffixed form such as
							// "underline2" gives its level from the text after the 9 characters of
							// "underline".
							if (font_styles[k].equals("underline"))
								underline_level = 1;
							else if (font_styles[k].startsWith("underline"))
								underline_level = com.hg.util.IndexUtil.toInt(font_styles[k]
										.substring(9));
						}
					} else if (font_value[0].equals("color"))
						line_color = com.hg.util.TextFormat.toColor(font_value[1],
								line_color);
				}
			}
			if (underline_level > 0) {
				graphics.setColor(line_color);
				final Rectangle2D bounds2D = bounds.getBounds2D();

				final float line_width = 1.0f;
				graphics.setStroke(ErrorPainter.createStroke(underline_level,
						line_width));
				// The underline is drawn one unit above the bottom edge of the bounds, using a
				// dash stroke chosen by the underline level.
				graphics.draw(new Line2D.Double(bounds2D.getX(), bounds2D
						.getY()
						+ bounds2D.getHeight() - 1, bounds2D.getX()
						+ bounds2D.getWidth(), bounds2D.getY()
						+ bounds2D.getHeight() - 1));
			}
		}
	}

	public void paintContent(Graphics2D g) {
		// Tooltip and annotation are blanked only while the superclass paints. The finally block
		// restores them even if painting throws.
		final String tooltip_old = tooltip;
		final String annotation_old = annotation;
		// Paint without tooltip and annotation text
		tooltip = "";
		annotation = "";
		try {
			super.paintContent(g);
		} finally {
			tooltip = tooltip_old;
			annotation = annotation_old;
		}
		// Collect render item if the document collects them
		if (document.prep != null)
			document.prep.components.add(
					createRenderItem(g));
	}

	/**
	 * Generate renderable Item from specified graphics. Current transformation
	 * is used to compute component bounds and scale factor of font size.
	 * 
	 * @param g
	 *            graphics
	 * @return renderable component with current box bounds
	 */
	public ComponentRef createRenderItem(Graphics2D g) {
		Rectangle gBounds = getBounds();
		final int adjust_bounds = margin
				+ (int) Math.ceil(strokeWidth);
		final AffineTransform transform = g.getTransform();
		// The position comes only from the transform's translation plus the scaled inset. The
		// box's own x and y are not used.
		gBounds.setLocation(
				(int) (transform.getTranslateX() + transform.getScaleX()
						* adjust_bounds),
				(int) (transform.getTranslateY() + transform.getScaleY()
						* adjust_bounds));
		// The size is the box minus the inset on both sides plus one, then scaled. Example: inset
		// 2 and lineWidth 1.5 give adjust 4. With width 100 and scaleX 2, the size is 2 * (100 - 8
		// + 1) = 186.
		gBounds.setSize((int) (transform.getScaleX()
				* (gBounds.width - adjust_bounds * 2 + 1)),
				(int) (transform.getScaleY()
						* (gBounds.height - adjust_bounds * 2 + 1)));
		ComponentRef item = new ComponentRef(name,
				gBounds, 0);
		item.type = inputType;
		// When the graphics is scaled, the font size is scaled only while the item attributes are
		// built. Example: scaleY 1.5 and size 12 give size 18. The finally block writes the
		// unscaled size back even if building fails. If the font had no size, the default size is
		// written back explicitly. Each updateFontAttribute call also drops the cached component.
		if (transform.getScaleY() != 1.0) {
			final int font_size = com.hg.util.StringUtil.getInt(parseFontMap(),
					"size", XFont.defaultFontSize);
			try {
				updateFontAttribute("size", String
						.valueOf((int) (transform.getScaleY() * font_size)));
				item.attributes = toItemAttributes();
			} finally {
				updateFontAttribute("size", String.valueOf(font_size));
			}
		} else
			item.attributes = toItemAttributes();
		// Keep reference to the source element
		item.owner = this;
		return item;
	}

	public Object clone() {
		return new InputElement(document,
				toMap());
	}

	/**
	 * Convert input element into an element of its target type.
	 * 
	 * @param data
	 *            document
	 * @param input
	 *            current input element
	 * @param createBlocks
	 *            wrap the result into a frame
	 * @return element instance
	 * @throws HgException
	 */
	public static ContentNode createElement(Document2 data,
			InputElement input, boolean createBlocks) throws HgException {
		String input_value = input.value;
		// For target "input", the same instance is returned, not a copy.
		if (input.tarType.equals("input")) {
			input.value = input_value;
			return input;
		} else if (input.tarType.equals("rect")) {
			// "rect" only forces framing. Conversion then continues with the inputType branches
			// below.
			createBlocks = true;
		} else if (input.tarType.equals("stext")) {
			final Sketch elem_sketch = new Sketch(
					input.document,
					input.toMap());
			if (elem_sketch.color == null)
				elem_sketch.color = Color.BLACK;
			elem_sketch.line = "00000000";
			elem_sketch.text = input_value;
			return elem_sketch;
		} else if (input.tarType.equals("table")) {
			final TableBox tar_table = new TableBox(
					input.document,
					input.toMap());
			tar_table.line = "00000000";
			// A single-line value with no comma that does not start with "<" or "[" becomes one
			// cell per character. Example: "AB12" gives four cells in columns 0 to 3.
			if (input_value.length() > 0 && !input_value.startsWith("<")
					&& !input_value.startsWith("[")
					&& input_value.indexOf('\n') < 0
					&& input_value.indexOf(',') < 0) {
				for (int u = 0; u < input_value.length(); u++) {
					final PropertyMap tar_cell = new PropertyMap(
							input.document,
							input.toMap());
					tar_cell.column = u;
					tar_cell.verticalAlign = "center";
					tar_cell.line = "11110000";
					final Block blk_cell = new Block(
							input.document);
					tar_cell.children.add(blk_cell);
					blk_cell.align = "center";
					final TextRun text_cell = blk_cell.newRun();
					text_cell.text = String.valueOf(input_value.charAt(u));
					applyFontStyle(text_cell, input.font,
							input.format);
					tar_table.children.add(new TableCell(tar_cell));
				}
				return tar_table;
			}
			// Any other value is parsed as a row set. Row 0 holds the field names on a gray fill,
			// and data rows start at 1. Example: 2 fields and 3 rows give 2 header cells and 6
			// data cells. A parse failure returns the cells created so far.
			tar_table.sizeMode = "autosize";
			try {
				final RowSet data_table = com.hg.util.RowSetUtil.parse(input_value);
				for (int r = 0; r < data_table.fieldSize(); r++) {
					final PropertyMap tar_cell = new PropertyMap(
							input.document);
					tar_cell.sizeMode = "autosize";
					tar_cell.row = 0;
					tar_cell.column = r;
					final String column_name = data_table.fieldAt(r).name;
					tar_cell.setString(column_name);
					tar_cell.fillColor = Color.LIGHT_GRAY;
					if (column_name.length() > 0)
						((Block) tar_cell.children.get(0)).align = "center";
					tar_table.children.add(new TableCell(tar_cell));
				}
				for (int u = 0; u < data_table.size(); u++) {
					final Row tar_row = data_table.get(u);
					for (int r = 0; r < data_table.fieldSize(); r++) {
						final PropertyMap tar_cell = new PropertyMap(
								input.document);
						tar_cell.sizeMode = "autosize";
						tar_cell.row = u + 1;
						tar_cell.column = r;
						final String column_content = tar_row.get(r).toString();
						tar_cell.setString(column_content);
						if (column_content.length() > 0)
							((Block) tar_cell.children.get(0)).align = "center";
						tar_table.children.add(new TableCell(tar_cell));
					}
				}
				return tar_table;
			} catch (Exception ex) {
				// No valid table format, keep cells created so far
				return tar_table;
			}
		} else if (input.tarType.startsWith("barcode")) {
			// "barcode" is 7 characters. Example: "barcode:QRCode" gives type "QRCode", and plain
			// "barcode" gives an empty type.
			String tar_type = input.tarType.substring(7);
			if (tar_type.startsWith(":"))
				tar_type = tar_type.substring(1);
			final BarcodeElement result = new BarcodeElement(
					input.document,
					input.toMap());
			result.barcodeType = tar_type;
			result.color = null;
			result.value = input_value;
			return result;
		} else if (input.tarType.startsWith("chart")) {
			// "chart" is 5 characters. The optional ":" after it is dropped the same way as for
			// barcodes.
			String tar_type = input.tarType.substring(5);
			if (tar_type.startsWith(":"))
				tar_type = tar_type.substring(1);
			final ChartBox result = new ChartBox(
					input.document,
					input.toMap());
			result.chartType = tar_type;
			result.data = input_value;
			return result;
		} else if (input.tarType.equals("path")) {
			final Canvas result = new Canvas(
					input.document,
					input.toMap());
			result.drawType = Canvas.ADJUST_TYPE;
			result.line = "00000000";
			final Map font_attr = input.parseFontMap();
			if (font_attr.containsKey("color"))
				result.fillColor = com.hg.jpd.ColorParser.parse((String) font_attr
						.get("color"), Color.black);
			else
				result.fillColor = Color.black;
			result.path = input_value;
			// For image and sign inputs, a resolvable image replaces the path data and fill color.
			// A sign without an image is rendered as text through a sketch. Any other type keeps
			// the value as path data.
			if ((input.inputType.equals("image") || input.inputType
					.equals("sign"))
					&& input_value.length() > 0) {
				BufferedImage image = ImageLoader.resolveImage(data,
						input_value);
				if (image != null) {
					result.path = ShapePaths.toRoundedSvgString(ImageLoader
							.createOutline(image, 128));
					result.fillColor = ImageLoader.darkestColor(image);
				} else if (input.inputType.equals("sign")) {
					final Sketch imgSketch = new Sketch(
							input.document);
					imgSketch.text = input_value;
					if (font_attr.containsKey("name"))
						imgSketch.fontName = (String) font_attr.get("name");
					imgSketch.width = 200;
					imgSketch.height = 100;
					result.path = ShapePaths.toRoundedSvgString(imgSketch
							.toPath());
				}
			}
			return result;
		} else if (input.tarType.equals("gshape")) {
			final GraphicModel curveShape = new GraphicModel(
					input.document,
					input.toMap());
			curveShape.content = input_value;
			return curveShape;
		}
		// A sign input becomes an image only when its value resolves to an image. Otherwise it
		// falls through to the text branch at the end.
		if (input.inputType.equals("image")
				|| (input.inputType.equals("sign") && ImageLoader.resolveImage(data,
						input_value) != null)) {
			final ImageBox img_panel = new ImageBox(
					input.document,
					input.toMap());
			img_panel.src = input_value;
			img_panel.scaleMode = ImageBox.SCALE_FIT;
			return img_panel;
		} else if (input.inputType.equals("barcode")) {
			final BarcodeElement barcode_elem = new BarcodeElement(
					input.document,
					input.toMap());
			barcode_elem.barcodeType = "QRCode";
			barcode_elem.value = input_value;
			return barcode_elem;
		} else if (input.inputType.equals("xdoc")) {
			final String inDoc = input_value;
			final int ext_index = inDoc.indexOf(";base64,");
			ContentNode result;
			// The marker must follow a non-empty prefix, and its 8 characters are skipped before
			// the data is decoded.
			if (ext_index > 0) {
				final String inType = com.hg.util.Base64Util.extractType(inDoc.substring(0,
						ext_index));
				// Show data as image only if an image reader exists for the type
				if (ImageIO.getImageReadersByFormatName(inType).hasNext()) {
					final ImageBox img_panel = new ImageBox(
							input.document);
					img_panel.color = null;
					img_panel.src = inDoc;
					img_panel.sizeMode = "autosize";
					img_panel.onLoad();
					img_panel.sizeMode = "normal";
					result = img_panel;
				} else {
					final PropertyMap frame = new PropertyMap(
							input.document,
							input.toMap());
					Document2 inDocData;
					try {
						inDocData = DocExporter.readDocument(
								new ByteArrayInputStream(
										com.hg.util.HexUtil.decodeBase64(inDoc.substring(ext_index + 8))),
								inType);
					} catch (Exception ex) {
						// A read failure yields an error document instead of an exception, so a
						// frame is always returned.
						inDocData = HeadingUtil.errorDoc(ex);
					}
					// Float elements are added before body elements, and the order is kept.
					frame.children.addAll(inDocData.shapes);
					frame.children.addAll(inDocData.blocks);
					frame.sizeMode = "autosize";
					result = frame;
				}
			} else {
				final PropertyMap frame = new PropertyMap(
						input.document,
						input.toMap());
				result = frame;
			}
			return result;
		} else if (input.inputType.equals("html")) {
			final PropertyMap frame = new PropertyMap(
					input.document,
					input.toMap());
			try {
				Document2 inDocData = HtmlConverter.parse(new StringReader(
						input_value));
				frame.children.addAll(inDocData.shapes);
				frame.children.addAll(inDocData.blocks);
				frame.bindDocument(input.document);
			} catch (Exception ex) {
				// Ignore input if HTML is not valid
			}
			return frame;
		} else if (input.inputType.equals("xlabel")) {
			if (createBlocks) {
				final PropertyMap newFrame = new PropertyMap(
						input.document,
						input.toMap());
				try {
					Document2 frame_data = DocExporter
							.parseDocument(input_value);
					// Single autosize frame is fitted into the new frame
					if (frame_data.body.sizeMode.equals("autosize")
							&& frame_data.shapes.size() == 0
							&& frame_data.blocks.size() == 1) {
						final PropertyMap pageFormat = (PropertyMap) frame_data.blocks
								.get(0);
						// The single autosize frame is moved to the origin and takes the new
						// frame's size.
						pageFormat.left = 0;
						pageFormat.top = 0;
						pageFormat.width = newFrame.width;
						pageFormat.height = newFrame.height;
					}
					newFrame.children.addAll(frame_data.shapes);
					newFrame.children.addAll(frame_data.blocks);
					newFrame.bindDocument(input.document);
				} catch (Exception ex) {
					// Ignore format error, use empty PropertyMap from
					// input properties
				}
				// If parsing fails, the frame keeps the input attributes and has no children.
				return newFrame;
			} else {
				final Block newBlock = new Block(
						input.document);
				try {
					Document2 frame_data = DocExporter
							.parseDocument(input_value);
					newBlock.children.addAll(frame_data.shapes);
					newBlock.children.addAll(frame_data.blocks);
					newBlock.bindDocument(input.document);
				} catch (Exception ex) {
					// Ignore format error, use empty Block
				}
				return newBlock;
			}
		} else if (input.inputType.equals("hidden")) {
			// Hidden inputs produce an empty run with no text.
			final TextRun hiddenRun = new TextRun(
					input.document);
			return hiddenRun;
		} else if (input.inputType.equals("button")) {
			if (createBlocks) {
				final PropertyMap newFrame = new PropertyMap(
						input.document,
						input.toMap());
				final Block newBlock = new Block(
						input.document);
				newFrame.children.add(newBlock);
				newBlock.align = "center";
				final TextRun btnRun = newBlock.newRun();
				btnRun.text = input.value;
				applyFontStyle(btnRun, input.font,
						input.format);
				return newFrame;
			} else {
				final TextRun hiddenRun = new TextRun(
						input.document);
				return hiddenRun;
			}
		} else {
			final TextRun new_elem = new TextRun(
					input.document);
			new_elem.anchor = input.anchor;
			
			// Get content
			if (input.inputType.equals("file")) {
				final String value = input_value;
				// For a data URI, the text between "data:" and ";base64," is the file name. It is
				// URL-decoded as UTF-8, or kept raw if decoding fails. Only the last path segment
				// is shown. Example: "data:docs%2Fa.pdf;base64,..." shows "a.pdf". A file value
				// that is not a data URI sets no text.
				if (value.startsWith("data:")
						&& value.indexOf(";base64,") > 0) {
					String fileName = value.substring(5, value
							.indexOf(";base64,"));
					try {
						fileName = java.net.URLDecoder.decode(fileName, "UTF-8");
					} catch (Exception ex) {
						// Ignore malformed URL code
					}
					new_elem.text = new File(fileName).getName();
					// Remove line breaks from the data
					if (input_value.indexOf('\n') > 0) {
						StringBuffer formattedValue = new StringBuffer();
						for (int u = 0; u < input_value.length(); u++)
							if (input_value.charAt(u) != '\n')
								formattedValue.append(input_value.charAt(u));
						input_value = formattedValue.toString();
					}
					new_elem.linkData = input_value;
				}
			} else
				new_elem.text = input_value;
			// Create option value pairs from given option string, use value as option if no comma found
			String [][] optionValues;
			if (input.inputType.equals("check") || input.inputType.equals("radio") || 
					input.inputType.equals("select") || input.inputType.equals("combo") ||
					input.inputType.equals("list")) {
				// Each line is "value,name", split at the first comma. Example: "1,Yes, sure"
				// gives value "1" and name "Yes, sure". A line without a comma is used as both
				// value and name.
				String str_sets[] = input.option.split("\n");
				optionValues = new String [str_sets.length][2];
				for (int u = 0; u < str_sets.length; u++) {
					if (str_sets[u].indexOf(",") >= 0) {
						optionValues[u][0] = str_sets[u].substring(0, str_sets[u].indexOf(","));
						optionValues[u][1] = str_sets[u].substring(str_sets[u].indexOf(",") + 1);
					} else {
						optionValues[u][0] = str_sets[u];
						optionValues[u][1] = str_sets[u];
					}								
				}			
				
				if (input.inputType.equals("check") || input.inputType.equals("radio") || 
					input.inputType.equals("list")) {
					// Multiple values selected if comma separated
					final String [] selValues = new_elem.text.split(",");
							
					StringBuffer buf = new StringBuffer();
					for (int u = 0; u < optionValues.length; u++) {
						boolean isSelected = false;
						for (int k = 0; k < selValues.length; k++) {
							// An empty option value never matches by itself. Any part equal to
							// "true" selects every option.
							if (optionValues[u][0].length() > 0 && selValues[k].equals(optionValues[u][0])
							  || selValues[k].equals("true")) {
								isSelected = true;
								break;
							}
						}
						if (input.inputType.equals("check")) {
							// Entries are joined with no separator. Example: options a, b and
							// value "a" give a checked box, " A", an empty box, " B".
							buf.append(isSelected ? '\u2611' : '\u2610').append(' ');
							buf.append(optionValues[u][1]);
						} else if (input.inputType.equals("radio")) {
							buf.append(isSelected ? '\u25CF' : '\u25CB').append(' ');
							buf.append(optionValues[u][1]);
						} else if (input.inputType.equals("list")) {
							// A list shows only the selected names, one per line. No selection
							// gives empty text.
							if (isSelected) {
								if (buf.length() > 0)
									buf.append("\n");
								buf.append(optionValues[u][1]);
							}
						}
					}
					new_elem.text = buf.toString();					
				} else if (input.inputType.equals("select") || input.inputType.equals("combo")) {
					// Translate value in combo box
					for (int u = 0; u < optionValues.length; u++) {
						// If several options match, the last one wins. If none match, the raw
						// value stays.
						if (new_elem.text.equals(optionValues[u][0])) {
							new_elem.text = optionValues[u][1];
						}
					}
				}
			}
			// The font style is applied after the text is final. The returned align is used for
			// the wrapping block.
			final String align = applyFontStyle(new_elem, input.font,
					input.format);
			if (input.inputType.equals("file")) {
				// File links always get blue underlined text, overriding the font color and
				// underline.
				new_elem.color = Color.BLUE;
				new_elem.underline = 1;
			}
			if (createBlocks) {
				final PropertyMap newFrame = new PropertyMap(
						input.document,
						input.toMap());
				final Block newBlock = new Block(
						input.document);
				newBlock.align = align;
				// Check and radio text is split into glyph shapes and text runs so that the
				// markers draw as shapes.
				if (input.inputType.equals("check") || input.inputType.equals("radio"))
					newBlock.children.addAll(buildCheckGlyphs(new_elem));
				else
					newBlock.children.add(new_elem);
				newFrame.children.add(newBlock);
				return newFrame;
			} else if (input.inputType.equals("check") || input.inputType.equals("radio")) {
				final Block newBlock = new Block(
						new_elem
								.document);
				newBlock.children.addAll(buildCheckGlyphs(new_elem));
				return newBlock;
			} else
				return new_elem;
		}
	}

	/**
	 * Set character format of specified text run from font attributes in
	 * name=value;...;style=value1,...,valueN format.
	 * 
	 * @param new_elem
	 *            text to format
	 * @param font
	 *            font format string in name=value;style=value1,...,valueN format
	 * @param format
	 *            format string
	 * @return align alignment property
	 */
	private static String applyFontStyle(final TextRun new_elem, final String font,
			String format) {
		// Defaults apply when a part is missing. A non-numeric size keeps the default. Style flags
		// are only ever set, never cleared, and align defaults to "justify".
		final String[] font_parts = font.split(";");
		String font_name = XFont.defaultFontName;
		int font_size = XFont.defaultFontSize;
		Color font_color = Color.BLACK;
		String align = "justify";
		for (int u = 0; u < font_parts.length; u++) {
			final String[] font_value = font_parts[u].split("=");
			if (font_value.length > 1) {
				if (font_value[0].equals("name"))
					font_name = font_value[1];
				else if (font_value[0].equals("align"))
					align = font_value[1];
				else if (font_value[0].equals("size")) {
					try {
						font_size = Integer.parseInt(font_value[1]);
					} catch (Exception ex) {
						// Size definition is not a number, ignore it
					}
				} else if (font_value[0].equals("color"))
					font_color = com.hg.jpd.ColorParser.parse(font_value[1],
							Color.black);
				else if (font_value[0].equals("style")) {
					final String[] font_styles = font_value[1].split(",");
					for (int k = 0; k < font_styles.length; k++) {
						if (font_styles[k].equals("italic"))
							new_elem.italic = true;
						else if (font_styles[k].equals("bold"))
							new_elem.bold = true;
						else if (font_styles[k].equals("underline"))
							new_elem.underline = 1;
						else if (font_styles[k].startsWith("underline"))
							new_elem.underline = com.hg.util.IndexUtil
									.toInt(font_styles[k].substring(9));
					}
				}
			}
		}
		new_elem.fontName = font_name;
		new_elem.fontSize = font_size;
		new_elem.color = font_color;
		new_elem.format = format;
		return align;
	}

	/**
	 * Extract all check or radio characters from text element and create
	 * primitive shapes. Characters are checked if one of
	 * '\u2611','\u2610','\u25CF', or '\u25CB', other characters will remain at
	 * old position in returned list. New shapes will be instances of
	 * GlyphElement.
	 * 
	 * @param new_elem
	 *            text element with content
	 * @return list of runs and glyph elements
	 */
	static private ArrayList buildCheckGlyphs(final TextRun new_elem) {
		final ArrayList textRuns = new ArrayList();
		StringBuffer textRun = new StringBuffer();
		for (int u = 0; u < new_elem.text.length(); u++) {
			final char curChar = new_elem.text.charAt(u);
			// Create new glyphs if selected or not selected is detected
			if (curChar == '\u25CF' || curChar == '\u25CB' || curChar == '\u2611' || curChar == '\u2610') {
				if (textRun.length() > 0) {
					// Close previous custom text run
					final TextRun currentRun = new TextRun(new_elem.document,
							new_elem.toMap());
					textRuns.add(currentRun);
					currentRun.text = textRun.toString();
					textRun.setLength(0);
				}
				final GlyphElement checkGlyph = new GlyphElement(
						new_elem.document, new_elem.toMap());
				if (curChar == '\u2611') {
					// Check mark selected
					checkGlyph.outline
							.setPath("M 158 18 L 41 18 C 31 18 24 24 24 24 C 18 31 18 41 18 41 L 18 158 C 18 168 24 175 24 175 C 31 181 41 181 41 181 L 158 181 C 168 181 175 175 175 175 C 181 168 181 158 181 158 L 181 41 C 181 31 175 24 175 24 C 168 18 158 18 158 18 Z M 200 41 L 200 158 C 200 176 188 188 188 188 C 176 200 158 200 158 200 L 41 200 C 23 200 11 188 11 188 C 0 176 0 158 0 158 L 0 41 C 0 23 11 11 11 11 C 23 0 41 0 41 0 L 158 0 C 176 0 188 11 188 11 C 200 23 200 41 200 41 Z M 176 68 C 176 72 173 75 173 75 L 102 146 L 88 159 C 86 161 82 161 82 161 C 78 161 75 159 75 159 L 63 146 L 26 110 C 23 108 23 104 23 104 C 23 100 26 97 26 97 L 40 84 C 43 81 46 81 46 81 C 50 81 53 84 53 84 L 82 113 L 146 48 C 149 45 153 45 153 45 C 156 45 159 48 159 48 L 173 61 C 176 65 176 68 176 68 Z");
				} else if (curChar == '\u2610')
					// Check mark not selected
					checkGlyph.outline
							.setPath("M 250 28 L 64 28 C 49 28 39 39 39 39 C 28 49 28 64 28 64 L 28 250 C 28 264 39 275 39 275 C 49 285 64 285 64 285 L 250 285 C 264 285 275 275 275 275 C 285 264 285 250 285 250 L 285 64 C 285 49 275 39 275 39 C 264 28 250 28 250 28 Z M 314 64 L 314 250 C 314 276 295 295 295 295 C 276 314 250 314 250 314 L 64 314 C 37 314 18 295 18 295 C 0 276 0 250 0 250 L 0 64 C 0 37 18 18 18 18 C 37 0 64 0 64 0 L 250 0 C 276 0 295 18 295 18 C 314 37 314 64 314 64 Z");
				else if (curChar == '\u25CF')
					// Radio marker selected
					checkGlyph.outline
							.setPath("M 228 171 C 228 195 211 211 211 211 C 195 228 171 228 171 228 C 147 228 131 211 131 211 C 114 195 114 171 114 171 C 114 147 131 131 131 131 C 147 114 171 114 171 114 C 195 114 211 131 211 131 C 228 147 228 171 228 171 Z M 171 50 C 138 50 110 66 110 66 C 82 82 66 110 66 110 C 50 138 50 171 50 171 C 50 204 66 232 66 232 C 82 260 110 276 110 276 C 138 292 171 292 171 292 C 204 292 232 276 232 276 C 260 260 276 232 276 232 C 292 204 292 171 292 171 C 292 138 276 110 276 110 C 260 82 232 66 232 66 C 204 50 171 50 171 50 Z M 342 171 C 342 218 319 257 319 257 C 296 296 257 319 257 319 C 218 342 171 342 171 342 C 124 342 85 319 85 319 C 45 296 22 257 22 257 C 0 218 0 171 0 171 C 0 124 22 85 22 85 C 45 45 85 22 85 22 C 124 0 171 0 171 0 C 218 0 257 22 257 22 C 296 45 319 85 319 85 C 342 124 342 171 342 171 Z");
				else if (curChar == '\u25CB')
					// Radio marker not selected
					checkGlyph.outline
							.setPath("M 171 50 C 138 50 110 66 110 66 C 82 82 66 110 66 110 C 50 138 50 171 50 171 C 50 204 66 232 66 232 C 82 260 110 276 110 276 C 138 292 171 292 171 292 C 204 292 232 276 232 276 C 260 260 276 232 276 232 C 292 204 292 171 292 171 C 292 138 276 110 276 110 C 260 82 232 66 232 66 C 204 50 171 50 171 50 Z M 342 171 C 342 218 319 257 319 257 C 296 296 257 319 257 319 C 218 342 171 342 171 342 C 124 342 85 319 85 319 C 45 296 22 257 22 257 C 0 218 0 171 0 171 C 0 124 22 85 22 85 C 45 45 85 22 85 22 C 124 0 171 0 171 0 C 218 0 257 22 257 22 C 296 45 319 85 319 85 C 342 124 342 171 342 171 Z");
				textRuns.add(checkGlyph);
			} else
				textRun.append(curChar);
		}
		if (textRun.length() > 0) {
			// Close last custom text run
			final TextRun currentRun = new TextRun(new_elem.document,
					new_elem.toMap());
			textRuns.add(currentRun);
			currentRun.text = textRun.toString();
			textRun.setLength(0);
		}
		return textRuns;
	}

	public ContentNode execute(com.hg.sql.SqlSession rs) throws HgException {
		final InputElement content = (InputElement) super.execute(rs);
		// The "$null$" default tells a missing field apart from an empty stored value. Only a
		// present value overrides the loaded one.
		final String dbValue = document.getFieldValue(content.name,
				"$null$");
		// Apply stored value unless it is missing
		if (!dbValue.equals("$null$"))
			content.setValue(dbValue);
		return content;
	}

	public void onLoad() {
	}

	/**
	 * Set new value of the input.
	 * 
	 * @param val
	 *            value representation
	 */
	protected void setValue(String val) {
		value = val;
	}

	/**
	 * Parse font attributes from values.
	 * 
	 * @return Font attribute map
	 */
	public Map parseFontMap() {
		// Style entries are reduced to bold and italic flags, matched as substrings. Underline is
		// not reported. A repeated key keeps its last value.
		final String[] font_parts = font.split(";");
		final HashMap fontMap = new HashMap();
		for (int u = 0; u < font_parts.length; u++) {
			final String[] font_value = font_parts[u].split("=");
			if (font_value.length > 1) {
				if (font_value[0].equals("style")) {
					if (font_value[1].indexOf("bold") >= 0)
						fontMap.put("bold", "true");
					if (font_value[1].indexOf("italic") >= 0)
						fontMap.put("italic", "true");
				} else
					fontMap.put(font_value[0], font_value[1]);
			}
		}
		return fontMap;
	}

	/**
	 * Update font attribute of this font element. A new font attribute will be
	 * added or an existing one will be replaced. The font format is
	 * "name1=value1;...;nameN=valueN"; keys "bold", "italic", "underline" and
	 * "style" change the style entry.
	 * 
	 * @param key
	 *            name of attribute
	 * @param value
	 *            new value to set
	 */
	public void updateFontAttribute(String key, String value) {
		// The font string is rebuilt from a map, so the order of entries is not kept, and the
		// style entry always comes last.
		final String[] font_parts = font.split(";");
		final HashMap fontMap = new HashMap();
		boolean style_bold = false;
		boolean style_italic = false;
		int style_underline = 0;
		for (int u = 0; u < font_parts.length; u++) {
			final String[] font_value = font_parts[u].split("=");
			if (font_value.length > 1) {
				if (font_value[0].equals("style")) {
					final String[] font_styles = font_value[1].split(",");
					for (int k = 0; k < font_styles.length; k++) {
						if (font_styles[k].equals("italic"))
							style_italic = true;
						else if (font_styles[k].equals("bold"))
							style_bold = true;
						else if (font_styles[k].equals("underline"))
							style_underline = 1;
						else if (font_styles[k].startsWith("underline"))
							style_underline = com.hg.util.IndexUtil
									.toInt(font_styles[k].substring(9));
					}
				} else
					fontMap.put(font_value[0], font_value[1]);
			}
		}
		// "bold" and "italic" can switch a flag off, but "style" only adds flags. A key set to an
		// empty value is left out of the rebuilt string.
		if (key.equals("bold"))
			style_bold = value.equals("true");
		else if (key.equals("italic"))
			style_italic = value.equals("true");
		else if (key.equals("underline"))
			style_underline = com.hg.util.IndexUtil.toInt(value);
		else if (key.equals("style")) {
			final String[] font_styles = value.split(",");
			for (int k = 0; k < font_styles.length; k++) {
				if (font_styles[k].equals("italic"))
					style_italic = true;
				else if (font_styles[k].equals("bold"))
					style_bold = true;
				else if (font_styles[k].equals("underline"))
					style_underline = 1;
				else if (font_styles[k].startsWith("underline"))
					style_underline = com.hg.util.IndexUtil
							.toInt(font_styles[k].substring(9));
			}
		} else
			fontMap.put(key, value);
		final Iterator mapKeys = fontMap.keySet().iterator();
		StringBuffer new_font = new StringBuffer();
		while (mapKeys.hasNext()) {
			key = (String) mapKeys.next();
			if (new_font.length() > 0)
				new_font.append(";");
			// Entries with an empty value are not written.
			if (((String) fontMap.get(key)).length() > 0)
				new_font.append(key).append("=").append(fontMap.get(key));
		}
		if (style_bold || style_italic || style_underline > 0) {
			if (new_font.length() > 0)
				new_font.append(";");
			new_font.append("style=");
			if (style_bold)
				new_font.append("bold,");
			if (style_italic)
				new_font.append("italic,");
			if (style_underline > 0) {
				new_font.append("underline");
				// Level 1 is written as plain "underline" and higher levels get the number
				// appended, such as "underline3". The parsers read this back by taking the text
				// after the 9 characters of "underline".
				if (style_underline > 1)
					new_font.append(style_underline);
				new_font.append(",");
			}
			// Every style name above is written with a trailing comma, so the last character is
			// dropped. Example: bold with underline level 2 builds "style=bold,underline2," and
			// ends as "style=bold,underline2".
			new_font.setLength(new_font.length() - 1);
		}
		font = new_font.toString();

		// Clear also cached item component
		component = null;
	}
	
	/**
	 * Create TextRun with the field placeholder "${name}" of this element,
	 * formatted with the font of this element.
	 * 
	 * @return TextRun with placeholder
	 */
	public TextRun createLabelElement() {
		// The label is the placeholder "${name}", using this element's font and format.
		final TextRun text = new TextRun(
				document);
		text.text = new StringBuffer("${").
				append(name).
				append("}").toString();
		applyFontStyle(text, font, format);
		return text;
	}
}
