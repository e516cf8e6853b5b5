/*
 * Shared drag-and-drop and clipboard flavours, plus helpers that turn dropped or pasted text into
 * elements. createBox picks an element class by palette kind and puts the text in that class's
 * value field or body. getBinding and applyBinding read and write a "${...}" or "$[...]"
 * expression through the attribute keys in VALUE_KEYS, tried in order. paste decides between
 * binding and typing, and formatLabel builds the designer caption. dragBounds is mutable static
 * state that is set and read around a drag.
 */
package com.beldarex.doc;

import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;

/**
 * The clipboard and drag flavours of the designer, and the elements made from dragged or pasted
 * values. Views compare flavours by identity, so these instances are the only ones.
 */
public class ClipFlavors {
	/** One element as document XML (a copy or a dragged text selection). */
	public static final DataFlavor SHAPE = flavor("shape", String.class);
	/** Floating elements dragged with the mouse, as document XML; drops offset by dragBounds. */
	public static final DataFlavor DRAG_SHAPE = flavor("drag-shape", String.class);
	/** Several elements as document XML, one each (fields dragged from the field tree). */
	public static final DataFlavor SHAPES = flavor("shapes", String[].class);
	/**
	 * Like SHAPES, these carry a String array per transfer.
	 */
	public static final DataFlavor HTML_SHAPES = flavor("html-shapes", String[].class);
	public static final DataFlavor HTML_FRAGMENT = flavor("html-fragment", String[].class);
	/** Elements of a copied document, as document XML, one each. */
	public static final DataFlavor XDOC_SHAPES = flavor("xdoc-shapes", String[].class);
	/** Parameters of a document (the dragged fields' document). */
	public static final DataFlavor PARAMS = flavor("params", Object.class);
	/** Text typed at the caret as it is. */
	public static final DataFlavor TEXT = flavor("text", String.class);
	/** Size of the floats being dragged, and where in them the drag was taken. */
	public static Rectangle dragBounds = new Rectangle();
	/** The attributes that hold the value an element shows. */
	private static final String[] VALUE_KEYS = { "value", "src", "data", "url", "item", "text", "path" };

	/**
	 * The MIME type names the representation class, so flavor("shapes", String[].class) declares
	 * class "[Ljava.lang.String;"; name doubles as the human-readable name.
	 */
	private static DataFlavor flavor(String name, Class type) {
		return new DataFlavor("application/x-xdoc-" + name + ";class=\"" + type.getName() + "\"", name);
	}

	/**
	 * An element of the palette kind (ComponentPalette.TYPE_...) showing text: the value,
	 * source or text of the kind; an input (kind -8) is named name. Other kinds (0, the select
	 * tool) give a text box. name is kept as the element's annotation where it is not its value.
	 */
	public static PropertyMap createBox(Editor editor, int kind, String text, String name) {
		Document2 doc = editor.getDocument();
		PropertyMap box;
		// Each palette kind chooses the element class, and kinds with a value field receive text
		// there; any kind not listed falls to a plain PropertyMap.
		switch (kind) {
		case ComponentPalette.TYPE_LINE: box = new EllipseShape(doc); break;
		case ComponentPalette.TYPE_ARC: box = new Stamp(doc); break;
		case ComponentPalette.TYPE_RECT: box = new PropertyMap(doc); box.color = java.awt.Color.BLACK; break;
		case ComponentPalette.TYPE_POLYGON: box = new Barcode(doc); break;
		case ComponentPalette.TYPE_PATH: box = new Canvas(doc); break;
		case ComponentPalette.TYPE_STEXT: box = new Sketch(doc); ((Sketch) box).text = text; break;
		case ComponentPalette.TYPE_IF: box = new LabelBox(doc); break;
		case ComponentPalette.TYPE_FOR: box = new ForBox(doc); break;
		// A table from text is one 96 by 24 cell holding the text.
		case ComponentPalette.TYPE_TABLE: box = new TableBox(doc); ((TableBox) box).initGrid(1, 1, 96, 24); ((TableBox) box).getCell(0, 0).setString(text); break;
		case ComponentPalette.TYPE_IMAGE: box = new ImageBox(doc); ((ImageBox) box).src = text; break;
		case ComponentPalette.TYPE_CHART: box = new ChartBox(doc); ((ChartBox) box).data = text; break;
		case ComponentPalette.TYPE_CDOC: box = new EditAction(doc); ((EditAction) box).path = text; ((EditAction) box).display = "content"; break;
		case ComponentPalette.TYPE_ML: box = new RichTextBox(doc); break;
		// Kind -8 shares the input branch: name becomes the input's name and text its value.
		case ComponentPalette.TYPE_INPUT: case -8: box = new InputElement(doc); box.name = name; ((InputElement) box).value = text; break;
		case ComponentPalette.TYPE_EXT: box = new GroupShape(doc); break;
		case ComponentPalette.TYPE_BARCODE: box = new BarcodeElement(doc); ((BarcodeElement) box).value = text; break;
		case ComponentPalette.TYPE_DICT: box = new DictElement(doc); break;
		case ComponentPalette.TYPE_SWITCH: box = new ChoiceItem(doc); break;
		case ComponentPalette.TYPE_GROUP: box = new GraphicModel(doc); break;
		case ComponentPalette.TYPE_HTTP: box = new HttpBox(doc); box.setAttribute("url", text); break;
		default: box = new PropertyMap(doc); break;
		}
		// Only the exact PropertyMap class, not its subclasses, and these three kinds take text as
		// their body; other kinds keep it in a field or drop it.
		if (box.getClass() == PropertyMap.class || box instanceof RichTextBox || box instanceof LabelBox || box instanceof ForBox)
			box.setString(text);
		// name must not be null. For example, name "price" with text "${price}" sets annotation
		// "price", while name equal to text sets none.
		if (!(box instanceof InputElement) && !name.equals(text))
			box.annotation = name;
		return box;
	}

	/** The "${...}" or "$[...]" expression an element shows, or "". */
	public static String getBinding(PropertyMap model) {
		// Keys are tried in VALUE_KEYS order and the first expression-valued one wins, so "value"
		// outranks "src".
		for (int i = 0; i < VALUE_KEYS.length; i++) {
			Object value = model.getAttribute(VALUE_KEYS[i]);
			if (value instanceof String && isExpression((String) value))
				return (String) value;
		}
		// With no expression attribute, the trimmed text of the children is tested instead.
		String text = model.toString().trim();
		return isExpression(text) ? text : "";
	}

	private static boolean isExpression(String s) {
		// Because && binds tighter than ||, either bracket form matches, for example "${a}" or
		// "$[a]"; "${a]" matches neither.
		return s.startsWith("${") && s.endsWith("}") || s.startsWith("$[") && s.endsWith("]");
	}

	/** Makes the element show the expression: in its value attribute, else as its text. */
	public static void applyBinding(Editor editor, Shape2 shape, String binding) {
		// A key that toMap reports but attributes lacks belongs to a field, so setAttribute stores
		// the binding through load; the first such key in VALUE_KEYS order takes it.
		java.util.HashMap map = shape.model.toMap();
		for (int i = 0; i < VALUE_KEYS.length; i++) {
			if (map.containsKey(VALUE_KEYS[i]) && !shape.model.attributes.containsKey(VALUE_KEYS[i])) {
				shape.model.setAttribute(VALUE_KEYS[i], binding);
				// For an input, "${price}" also sets its name to "price"; a "$[...]" binding
				// leaves the name alone.
				if (shape.model instanceof InputElement && binding.startsWith("${"))
					shape.model.name = binding.substring(2, binding.length() - 1);
				return;
			}
		}
		// With no value field, the expression becomes the element's text.
		shape.setText(binding);
	}

	/**
	 * Text pasted into an element: an expression into an element without text of its own
	 * (an image, an input ...) becomes its binding; other text is typed in.
	 */
	public static void paste(Editor editor, Shape2 shape, String data) {
		// A plain PropertyMap always gets the data as typed text, even when it is an expression;
		// only other classes bind the trimmed expression.
		if (isExpression(data.trim()) && !(shape.model.getClass() == PropertyMap.class))
			applyBinding(editor, shape, data.trim());
		else
			shape.pasteText(data);
	}

	/** The label an element shows in the designer: its kind and name. */
	public static String formatLabel(PropertyMap model) {
		// Kind "rect" shows no prefix: type "image" with name "logo" gives "image:logo", and name
		// "__x" gives just "image".
		String kind = model.type.equals("rect") ? "" : model.type;
		if (model.name.length() == 0 || model.name.startsWith("__"))
			return kind;
		return kind.length() == 0 ? model.name : kind + ":" + model.name;
	}
}
