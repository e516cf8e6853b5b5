/*
 * Shows one document shape as an editable component: it turns a PropertyMap model into paragraphs,
 * floating child shapes and back-layer shapes, paints its fill, text, children, filters, handles
 * and markers, and turns mouse, key and drop input into resize, move, edit and selection actions.
 * Bounds flow both ways: updateBounds pushes model values into setBounds with updatingBounds set,
 * while a setBounds coming from the UI writes the pixel values back into the model. Every
 * setBounds rebuilds the nine handle rectangles and the bottom bar that the cursor, hit-test and
 * move code read. The create factory picks a view class from the model's type, and syncModel
 * writes paragraphs and floats back into model.children before copying or saving. Most geometry is
 * inset by the editor's pad, a border around the content area where the handles sit.
 */
package com.beldarex.doc;

import com.hg.doc.ImageLoader;
import com.hg.swing.Resource;
import com.hg.swing.SwingUtil;
import com.hg.util.HgException;
import com.hg.util.Messages;
import com.hg.util.TextFormat;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.Set;

import javax.swing.JToolTip;

public class Shape2 extends Cursors implements Cloneable {
    /**
     * 进入、移出当前形状时，绘制
     */
    protected boolean pressed;
    /**
     * 整个形状的可移动性。
     */
    protected boolean movable = true;
    /**
     * 可调整大小。
     */
    public boolean resizable = true;
    /**
     * 是否显示快速编辑按钮。
     */
    protected boolean fastEditable = false;
    /**
     * 是否绘制段落线条
     */
    public boolean showGrid = true;
    /**
     * 是否在四边中点显示手柄
     */
    protected boolean sideHandles = true;
    /**
     * The data this view shows and edits: setBounds writes position and size into it, the setters
     * below write attributes into it, and syncModel rebuilds its children from the view.
     */
    public PropertyMap model;
    /**
     * 八个手柄，用于改变大小。
     * 第九个手柄表示形状的内容区域。
     */
    protected Rectangle2D handles[] = new Rectangle2D[9];
    /**
     * 添加到底部的拖动区域
     */
    protected Rectangle2D bottomBar;
    /**
     * 显示提示
     */
    private JToolTip toolTip;
    /**
     * 正在从模型更新尺寸
     */
    protected boolean updatingBounds = false;
    /**
     * Diagonal-stripe texture shared by every Shape2. getHatchPaint builds it on first use and
     * keeps it for the life of the class.
     */
    private static TexturePaint hatchPaint;

    public String getName() {
        return model.name;
    }

    public void setName(String name) {
        model.name = name;
    }

    protected boolean allowsEditing() {
        // Editing is refused only for shapes taller than 48 units, outside a TableView, whose content
        // is one empty text item: elements put there float where they are put, as on a page.
        if (model.height > 48 && !(getParent() instanceof TableView) && !hasContent()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 只有一个空文本时返回 false
     */
    private boolean hasContent() {
        // Reads the laid-out lines, not the paragraphs. With no lines at all the shape counts as
        // having content. It counts as empty only when there is exactly one line holding a single
        // TextStyle whose text is empty.
        if (lines.size() == 1) {
            TextLine line = (TextLine) lines.get(0);
            if (line.items.size() == 1 && line.items.get(0) instanceof TextStyle && ((TextStyle) line.items.get(0)).attrs.text.length() == 0) {
                return false;
            }
        }
        return true;
    }

    public JToolTip createToolTip() {
        // One DocToolTip is made on the first request, and the same instance is returned every
        // time after that.
        if (toolTip == null) {
            toolTip = new DocToolTip(this);
        }
        return toolTip;
    }

    protected void pasteString(String data) {
        ClipFlavors.paste(context, this, data);
    }

    public Document2 newDocumentModel() {
        // Returns the document that already owns the model; no new document is created, so
        // paragraphs built from it share the model's owner.
        return model.document;
    }

    protected boolean hasChildren() {
        // Always true here. When an override returns false, buildFrom loads no paragraphs or
        // floats and syncModel leaves model.children alone.
        return true;
    }

    public void setModel(PropertyMap model) {
        // The field is replaced before buildFrom runs, because the updateBounds call inside
        // buildFrom reads the model field, not the argument.
        this.model = model;
        buildFrom(model);
    }

    /**
     * 从模型重建控件
     *
     * @param model
     */
    public void buildFrom(PropertyMap model) {
        // Every view-side child list is emptied first, so a repeated buildFrom rebuilds from the
        // model alone instead of adding to what was already there.
        removeAll();
        floatShapes.clear();
        backShapes.clear();
        paragraphs.clear();
        // Bounds are set from the model before any children load, so the size and handle
        // rectangles already exist when the paragraphs are laid out.
        updateBounds();
        // 加载浮动元素
        if (hasChildren()) {
            for (int i = 0; i < model.children.size(); i++) {
                ContentNode item = (ContentNode) model.children.get(i);
                // Blocks become paragraphs, and any Shape2 placed inline in a paragraph is also
                // registered as a back shape. Other PropertyMap children become floating shapes
                // through create, while TableCell children are skipped here.
                if (item instanceof Block) {
                    // 是段落
                    ChildLayer child = new ChildLayer(context, (Block) item);
                    paragraphs.add(child);
                    for (int j = 0; j < child.items.size(); j++) {
                        Object shape = child.items.get(j);
                        if (shape instanceof Shape2) {
                            addBackShape((Shape2) shape);
                        }
                    }
                } else if (item instanceof PropertyMap && !(item instanceof TableCell)) {
                    // 是浮动元素
                    addFloat(create(context, (PropertyMap) item));
                }
            }
            // When the model held no Block, one paragraph with a single empty TextStyle is added,
            // so a shape with children always ends up with at least one paragraph.
            if (paragraphs.size() == 0) {
                ChildLayer child = new ChildLayer(context, newDocumentModel());
                TextStyle item = new TextStyle(child);
                child.items.add(item);
                paragraphs.add(child);
            }
        }
        // Layout runs once, at the end, after all paragraphs and floats are in place.
        relayout();
    }

    public Shape2(Editor context, PropertyMap model) {
        super(context);
        setModel(model);
        // setModel has already built the children and bounds. initUi runs after that, and
        // updateBounds is repeated so the final size again comes from the model once the UI is set
        // up.
        initUi();
        updateBounds();
        setToolTipText(model.name);
    }

    protected Shape2 copyModel() {
        // The cloned model goes through create, so the copy gets the same view subclass that this
        // model's type selects there.
        return create(context, (PropertyMap) model.clone());
    }

    public Object clone() {
        Shape2 s = copyModel();
        // The paragraphs the copy built from the cloned model are swapped for clones of this
        // view's paragraphs. Text edited in the view but not yet synced into the model still
        // carries over.
        s.paragraphs.clear();
        for (int i = 0; i < paragraphs.size(); i++) {
            ChildLayer line = (ChildLayer) ((ChildLayer) paragraphs.get(i)).clone();
            for (int j = 0; j < line.items.size(); j++) {
                if (line.items.get(j) instanceof Shape2) {
                    s.addBackShape((Shape2) line.items.get(j));
                }
            }
            s.paragraphs.add(line);
        }
        // Layout runs after the paragraphs are in place and before the floating clones are added.
        s.relayout();
        for (int i = 0; i < floatShapes.size(); i++) {
            s.addFloat((Shape2) ((Shape2) floatShapes.get(i)).clone());
        }
        return s;
    }

    /**
     * 创建一个形状
     *
     * @param model
     * @return
     */
    public static Shape2 create(Editor context, PropertyMap model) {
        // Each branch tests the model's class in turn and the first match wins, so a model that is
        // an instance of two listed types gets the view of the earlier one. Plain PropertyMap is
        // tested last as the fallback, and a null model matches nothing and yields null.
        Shape2 shape = null;
        if (model instanceof EllipseShape) {
            shape = new PlainLine(context, (EllipseShape) model);
        } else if (model instanceof Sketch) {
            shape = new Curve(context, (Sketch) model);
        } else if (model instanceof Barcode) {
            shape = new Connector(context, (Barcode) model);
        } else if (model instanceof Canvas) {
            shape = new Polyline(context, (Canvas) model);
        } else if (model instanceof Stamp) {
            shape = new Arrow(context, (Stamp) model);
        } else if (model instanceof GroupShape) {
            shape = new CurveComponent(context, (GroupShape) model);
        } else if (model instanceof ImageBox) {
            shape = new FilledRect(context, (ImageBox) model);
        } else if (model instanceof Placeholder) {
            shape = new ListComponent(context, (Placeholder) model);
        } else if (model instanceof LabelBox) {
            shape = new IfComponent(context, (LabelBox) model);
        } else if (model instanceof DocCall) {
            shape = new ParagraphBox(context, (DocCall) model);
        } else if (model instanceof ForBox) {
            shape = new ForComponent(context, (ForBox) model);
        } else if (model instanceof ChartBox) {
            FilledPolygon fillPolygon = new FilledPolygon(context, (ChartBox) model);
            shape = fillPolygon;
        } else if (model instanceof TableBox) {
            // 表控件
            if (((TableBox) model).compact) {
                // A compact table gets a TableComponent whose height is forced to 200 model units
                // converted to pixels, keeping its current width. A non-compact table gets a
                // TableView.
                TableComponent table = new TableComponent(context, (TableBox) model);
                shape = table;
                shape.setSize(shape.getWidth(), context.toPixels(200.0));
            } else {
                shape = new TableView(context, (TableBox) model);
            }
        } else if (model instanceof TableCell) {
            shape = new CellView(context, (TableCell) model);
        } else if (model instanceof EditAction) {
            shape = new FilledOval(context, (EditAction) model);
        } else if (model instanceof RichTextBox) {
            shape = new FilledPath(context, (RichTextBox) model);
        } else if (model instanceof InputElement) {
            FieldShape input = new FieldShape(context, (InputElement) model);
            shape = input;
        } else if (model instanceof BarcodeElement) {
            shape = new ColoredText(context, (BarcodeElement) model);
        } else if (model instanceof DictElement) {
            // 字典
            shape = new DictionaryItem(context, ((DictElement) model));
        } else if (model instanceof ChoiceItem) {
            shape = new ChoiceComponent(context, ((ChoiceItem) model));
        } else if (model instanceof GlyphElement) {
            shape = new InsertedElement(context, ((GlyphElement) model));
        } else if (model instanceof GraphicModel) {
            // 容器
            shape = new BarcodeShape(context, (GraphicModel) model);
        } else if (model instanceof Token) {
            shape = new EmojiComponent(context, (Token) model);
        } else if (model instanceof PropertyMap) {
            shape = new Shape2(context, model);
        }
        return shape;
    }

    public Shape2(Editor context, Document2 parent) {
        // Creates a new, empty PropertyMap owned by the given document and shows it.
        this(context, new PropertyMap(parent));
    }

    public void setBounds(int x, int y, int width, int height) {
        // 校正尺寸
        int pad = context.getPad();
        if (width < pad * 2) {
            width = pad * 2;
        }
        if (height < pad * 2) {
            height = pad * 2;
        }
        boolean resizedWidth = width == pad * 2;
        boolean resizedHeight = height == pad * 2;
        if (resizedWidth && resizedHeight) {
            width = pad * 8;
            height = pad * 8;
        }
        // These flags are recomputed against the current size before super.setBounds changes it,
        // so they show whether the width or height really changed.
        resizedWidth = getWidth() != width;
        resizedHeight = getHeight() != height;
        // While updateBounds drives this call, the model is left alone. Otherwise the pixel bounds
        // are converted to model units, with the pad border on each side taken off the width and
        // height.
        if (!updatingBounds) {
            model.left = context.fromPixels(x);
            model.top = context.fromPixels(y);
            model.width = context.fromPixels(width - context.getPad() * 2);
            model.height = context.fromPixels(height - context.getPad() * 2);
        }
        super.setBounds(x, y, width, height);
        // A width change needs a full relayout because lines rewrap; a height change alone only
        // needs vertical layout.
        if (resizedWidth) {
            relayout();
        } else if (resizedHeight) {
            layoutVertical();
        }
        // 根据尺寸布置手柄
        handles[0] = new Rectangle2D.Double(0, 0, pad * 2, pad * 2);
        // Handles are rebuilt after super.setBounds so they use the new size. Handles 0, 2, 5 and
        // 7 are corner squares two pads wide; 1, 3, 4 and 6 sit on the top, left, right and bottom
        // edges; 8 is the area inside them. With pad 4 and width 100, handle 2 starts at x 92 and
        // handle 1 at x 46.
        handles[2] = new Rectangle2D.Double(getWidth() - pad * 2, 0, pad * 2, pad * 2);
        handles[5] = new Rectangle2D.Double(0, getHeight() - pad * 2, pad * 2, pad * 2);
        handles[7] = new Rectangle2D.Double(getWidth() - pad * 2, getHeight() - pad * 2, pad * 2, pad * 2);
        if (sideHandles) {
            // With side handles, 1, 3, 4 and 6 are squares centred on each side. bottomBar is a
            // strip one pad high, starting three pads above the bottom and one pad in from each
            // side, and serves as a drag area.
            handles[1] = new Rectangle2D.Double(getWidth() / 2 - pad, 0, pad * 2, pad * 2);
            handles[3] = new Rectangle2D.Double(0, getHeight() / 2 - pad, pad * 2, pad * 2);
            handles[4] = new Rectangle2D.Double(getWidth() - pad * 2, getHeight() / 2 - pad, pad * 2, pad * 2);
            handles[6] = new Rectangle2D.Double(getWidth() / 2 - pad, getHeight() - pad * 2, pad * 2, pad * 2);
            bottomBar = new Rectangle2D.Double(pad, getHeight() - pad * 3, getWidth() - pad * 2, pad);
        } else {
            // Without side handles, the edge handles become full strips between the corner
            // squares, and bottomBar is empty so no hit test can land on it.
            handles[1] = new Rectangle2D.Double(pad * 2, 0, getWidth() - pad * 4, pad * 2);
            handles[6] = new Rectangle2D.Double(pad * 2, getHeight() - pad * 2, getWidth() - pad * 4, pad * 2);
            handles[3] = new Rectangle2D.Double(0, pad * 2, pad * 2, getHeight() - pad * 4);
            handles[4] = new Rectangle2D.Double(getWidth() - pad * 2, pad * 2, pad * 2, getHeight() - pad * 4);
            bottomBar = new Rectangle2D.Double(0, 0, 0, 0);
        }
        // Handle 8 is the content area. bottomBar lies inside its lowest pad-high band, which is
        // why the hit tests check bottomBar together with it.
        handles[8] = new Rectangle2D.Double(pad * 2, pad * 2, getWidth() - pad * 4, getHeight() - pad * 4);
    }

    public void setBoundsRaw(int x, int y, int width, int height) {
        // Skips the pad clamping, the model write-back, the relayout and the handle rebuild that
        // setBounds does.
        super.setBounds(x, y, width, height);
    }

    public Color getColor() {
        return model.color;
    }

    public void setColor(Color color) {
        // The color reaches the model as formatted text through setProperty, as every setter here
        // does. Attribute names differ from the getter fields: "fillImg" for fillImage, "gradual"
        // for gradientType and "sizeType" for sizeMode.
        setProperty("color", TextFormat.format(color));
    }

    public void setSizeType(String type) {
        setProperty("sizeType", type);
    }

    public Color getGradientColor() {
        return model.gradientColor;
    }

    public String getLabel() {
        return model.annotation;
    }

    public Color getFillColor() {
        return model.fillColor;
    }

    public String getFillImage() {
        return model.fillImage;
    }

    public String getVAlign() {
        return model.verticalAlign;
    }

    public void setFillColor(Color fillColor) {
        setProperty("fillColor", TextFormat.format(fillColor));
    }

    public void setFillColor2(Color fillColor) {
        setProperty("fillColor2", TextFormat.format(fillColor));
    }

    public void setFillImage(String fillImg) {
        setProperty("fillImg", fillImg);
    }

    public void setLine(String v) {
        setProperty("line", v);
    }

    public void setGradual(String v) {
        setProperty("gradual", v);
    }

    public double getStrokeWidth() {
        return model.strokeWidth;
    }

    public void setStrokeWidth(double strokeWidth) {
        setProperty("strokeWidth", String.valueOf(strokeWidth));
    }

    public String getStrokeStyle() {
        return model.strokeStyle;
    }

    public void setStrokeStyle(String strokeStyle) {
        setProperty("strokeStyle", strokeStyle);
    }

    public String getGradual() {
        return model.gradientType;
    }

    public String getSizeType() {
        return model.sizeMode;
    }

    public String getAlign() {
        return model.align;
    }

    public void setProperty(String name, Object value) {
        model.setAttribute(name, value);
    }

    protected int getContentWidth() {
        // Model width minus the inset on both sides, converted to pixels; the pad is not included.
        return context.toPixels((double) (model.width - 2 * model.getInset()));
    }

    protected int getTopInset() {
        // The inset in pixels plus the pad, because content is drawn in component coordinates
        // where the pad border comes first. If toPixels gives 5 for the inset and the pad is 4,
        // the result is 9.
        return context.toPixels((double) model.getInset()) + context.getPad();
    }

    protected int getLeftInset() {
        return context.toPixels((double) model.getInset()) + context.getPad();
    }

    protected int getContentHeight() {
        return context.toPixels((double) (model.height - 2 * model.getInset()));
    }

    public static void paintCornerMarks(Graphics2D g, Rectangle frame, int step) {
        // Draws an L-shaped mark in each corner of frame, each arm four steps long, as one gray
        // half-pixel path. With step 4 the arms are 16 pixels long.
        int markSize = step * 4;
        GeneralPath markPath = new GeneralPath();
        // 左上角
        markPath.moveTo(0.0F, markSize);
        markPath.lineTo(0.0F, 0.0F);
        markPath.lineTo(markSize, 0.0F);
        // 右上角
        markPath.moveTo(frame.width - markSize, 0.0F);
        markPath.lineTo(frame.width, 0.0F);
        markPath.lineTo(frame.width, markSize);
        // 右下角
        markPath.moveTo(frame.width, frame.height - markSize);
        markPath.lineTo(frame.width, frame.height);
        markPath.lineTo(frame.width - markSize, frame.height);
        // 左下角
        markPath.moveTo(markSize, frame.height);
        markPath.lineTo(0.0F, frame.height);
        markPath.lineTo(0.0F, frame.height - markSize);
        // 绘制
        g.setStroke(new BasicStroke(0.5f));
        g.setColor(Color.GRAY);
        g.draw(markPath);
    }

    /**
     * 自定义渲染
     *
     * @param g
     */
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        // Corner marks are drawn in a graphics moved in by the pad and one pixel larger than the
        // marked frame. Marks on the right and bottom edges, at frame.width and frame.height,
        // therefore stay inside the clip.
        if (resizable) {
            paintCornerMarks((Graphics2D) g2.create(context.getPad(), context.getPad(),
                    getWidth() - context.getPad() * 2 + 1, getHeight() - context.getPad() * 2 + 1),
                    new Rectangle(0, 0, getWidth() - context.getPad() * 2, getHeight() - context.getPad() * 2), context.getPad());
        }
        // With a filter set, the parts chosen by paintOrder are painted into an offscreen ARGB
        // image one pixel larger than the component, and paintImage crops, filters and draws it. A
        // paintOrder value outside the four tested paints nothing but the icon.
        if (model.filter != null && model.filter.length() > 0) {
            // 有滤镜
            BufferedImage img = new BufferedImage(getWidth() + 1, getHeight() + 1, BufferedImage.TYPE_INT_ARGB);
            Graphics2D img2 = (Graphics2D) img.getGraphics();
            ImageLoader.setRenderHints(img2);
            // selected is cleared while painting through the filter and restored afterwards, so
            // anything these paint calls draw from that flag is drawn as unselected.
            boolean sel = selected;
            selected = false;
            // paintOrder chooses what is filtered: "content" the body only, "shape" the fill only,
            // "all" both, and "back" a filtered copy under an unfiltered one. It is the
            // "filterTarget" the shape bar sets, "all" unless one is chosen.
            if (model.paintOrder.equals("content")) {
                paintFill(g);
                paintBody(img2);
                paintImage(g, img);
            } else if (model.paintOrder.equals("shape")) {
                paintFill(img2);
                paintImage(g, img);
                paintBody(g);
            } else if (model.paintOrder.equals("all")) {
                paintAll(img2);
                paintImage(g, img);
            } else if (model.paintOrder.equals("back")) {
                paintAll(img2);
                paintImage(g, img);
                paintAll(g);
            }
            selected = sel;
            // The icon is drawn again on top, unfiltered, after the filtered image.
            paintIcon(g2);
        } else {
            paintAll(g);
        }
        // Vertical text direction is marked with an icon at x 16 along the top edge.
        if (model.textDirection.equals("v")) {
            g.drawImage(Resource.getIcon("vtxt").getImage(), 16, 0, null);
        }
        // pressed is set on mouse enter and cleared on exit, so this is a hover marker: a dashed
        // rectangle around the content area.
        if (pressed) {
            Rectangle2D.Double inset = new Rectangle2D.Double(context.getPad(), context.getPad(),
                    getWidth() - context.getPad() * 2,
                    getHeight() - context.getPad() * 2);
            g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 0, new float[]{4.0f}, 0));
            g2.setColor(Color.DARK_GRAY);
            g2.draw(inset);
            // The hatch covers bottomBar at twice its height. With pad 4 and height 100, the bar
            // starts at 88 and the fill runs to 96, the bottom of the content area.
            if (!model.locked || isBackChild()) {
                getHatchPaint();
                g2.setPaint(getHatchPaint());
                g2.fill(new Rectangle((int) bottomBar.getX(), (int) bottomBar.getY(), (int) bottomBar.getWidth(),
                        (int) bottomBar.getHeight() * 2));
            }
        }
        // Handles and the fast-edit button show while the shape is selected or hovered. Otherwise,
        // with the grid visible, the model's label is drawn four model units inside the top-left
        // content corner.
        if (selected || pressed) {
            paintHandles(g2);
            paintFastEdit(g2);
        } else if (context.isGridVisible() && resizable) {
            // 绘制类型名称
            int left = context.getPad() + context.toPixels(4.0);
            int top = context.getPad() + context.toPixels(4.0);
            drawLabel((Graphics2D) g, model, left, top, context.toPixels((double) XFont.defaultFontSize));
        }
        // The lock icon goes two pads in from the right edge, at the top, scaled with toPixels.
        if (model.locked) {
            // 绘制锁定图标
            Image lock = Resource.getIcon("slock").getImage();
            g.drawImage(lock, getWidth() - context.getPad() * 2, 0, context.toPixels((double) lock.getWidth(null)),
                    context.toPixels((double) lock.getHeight(null)), null);
        }
    }

    private Paint getHatchPaint() {
        // The tile is 8 by 8, with light gray lines where x plus y is 3, 7 and 11. The stripes
        // therefore repeat every 4 along that diagonal and meet across tile borders when tiled.
        if (hatchPaint == null) {
            BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
            Graphics imgG = img.getGraphics();
            imgG.setColor(Color.LIGHT_GRAY);
            imgG.drawLine(0, 3, 3, 0);
            imgG.drawLine(0, 7, 7, 0);
            imgG.drawLine(4, 7, 7, 4);
            imgG.dispose();
            hatchPaint = new TexturePaint(img, new Rectangle(0, 0, 8, 8));
        }
        return hatchPaint;
    }

    private void paintImage(Graphics g, BufferedImage img) {
        // The pad border is cut off the offscreen image before filtering, and the result is drawn
        // back at the pad offset, so only the area inside the border is filtered.
        img = img.getSubimage(context.getPad(), context.getPad(), img.getWidth() - context.getPad() * 2, img.getHeight() - context.getPad() * 2);
        img = ImageLoader.applyStyle(img, model.filter, model.filterParam);
        g.drawImage(img, context.getPad(), context.getPad(), null);
    }

    /**
     * Paints from back to front: bottom-layer floating shapes, ruling lines, text lines, top-layer
     * floating shapes, then the icon.
     */
    protected void paintBody(Graphics g) {
        // 内容区
        paintChildrenLayer(g, true);
        // 绘制段落线条
        paintGrid((Graphics2D) g);
        paintLines(g);
        paintChildrenLayer(g, false);
        paintIcon(g);
    }

    /**
     * The fill is the model's own painting, done through applyTransform.
     */
    protected void paintFill(Graphics g) {
        // 图形
        applyTransform((Graphics2D) g);
    }

    /**
     * Nothing is drawn when ClipFlavors gives an empty label. Otherwise the text goes through
     * ErrorPainter in black, in the default font at the given size, with yellow, at top plus the
     * size.
     */
    protected static void drawLabel(Graphics2D g, PropertyMap model, int left, int top, int size) {
        String label = ClipFlavors.formatLabel(model);
        if (label.length() > 0) {
            g.setColor(Color.BLACK);
            Font f = XFont.createFont(XFont.defaultFontName, Font.PLAIN, size);
            g.setFont(f);
            ErrorPainter.paint(g, label, left, top + size, Color.YELLOW);
        }
    }

    /**
     * 绘制所有
     *
     * @param g
     */
    public void paintAll(Graphics g) {
        // The fill comes first so text and children paint over it.
        paintFill(g);
        paintBody(g);
    }

    /**
     * 绘制段落线条
     *
     * @param g
     */
    private void paintGrid(Graphics2D g) {
        // Rulings need showGrid, the model's showLines flag and a model color; applyStyle sets the
        // drawing style from the model before anything is drawn.
        if (showGrid && model.showLines && model.color != null) {
            int h = getTopInset(), top = getContentHeight();
            model.applyStyle(g);
            int left = getLeftInset();
            // 使用上次高度
            int size = XFont.defaultFontSize;
            // A line is drawn one pixel above the bottom of each text line, stopping after the
            // first one that passes the content height. With top inset 10 and two 20-high lines,
            // rulings fall at y 29 and 49.
            for (int i = 0; i < lines.size(); i++) {
                size = ((TextLine) lines.get(i)).height;
                h += size;
                g.draw(new Line2D.Double(left, h - 1, getWidth() - left, h - 1));
                if (h > top) {
                    // 超出高度区域
                    break;
                }
            }
            for (int i = h + size; i < top + left; i += size) {
                g.draw(new Line2D.Double(left, i - 1, getWidth() - left, i - 1));
            }
        }
    }

    protected String getIconName() {
        // Subclasses return a resource icon name; null, as here, means no icon is drawn.
        return null;
    }

    protected void paintIcon(Graphics g) {
        if (getIconName() != null) {
            // The icon goes at the top-left corner, its size passed through toPixels like the lock
            // icon.
            Image icon = Resource.getIcon(getIconName()).getImage();
            g.drawImage(icon, 0, 0, context.toPixels((double) icon.getWidth(null)), context.toPixels((double) icon.getHeight(null)), null);
        }
    }

    protected void updateCursor(MouseEvent e) {
        // Hit tests below use pressPoint, while caret lookups use the event's point. A locked
        // shape that is not a back child only offers the fast-edit button; everything else shows
        // the text cursor with an empty status.
        if (model.locked && !isBackChild()) {
            // 锁定
            String status = "";
            Cursor cursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
            if (fastEditable && getFastEditRect().contains(pressPoint.x, pressPoint.y)) {
                // 快速输入
                cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
                status = Messages.get("doc.StateFastEdit");
            }
            context.setStatus(status);
            setCursor(cursor);
        } else if (resizable) {
            // 可改变尺寸
            Cursor cursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
            String status = Messages.get("doc.StateAdjustSize");
            // Alt shows a move cursor for dragging in place, and Ctrl with Alt shows the
            // dragged-copy status.
            if (e.isAltDown()) {
                // 原位置拖动
                cursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
                if (e.isControlDown()) {
                    status = Messages.get("doc.StateDragCopy");
                } else {
                    status = Messages.get("doc.StateDrag");
                }
            } else {
                // Ctrl alone means move, except for back children, which clear the status and keep
                // the text cursor.
                if (e.isControlDown()) {
                    if (isBackChild()) {
                        status = "";
                    } else {
                        cursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
                        status = Messages.get("doc.StateMove");
                    }
                } else if (handles[0].contains(pressPoint.x, pressPoint.y)) {
                    // The checks run in order and the first hit decides: corner and edge handles,
                    // then bottomBar, the overflow mark, the content area, the fast-edit button,
                    // and last the rest of the pad border, which shows a move cursor.
                    cursor = Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
                } else if (handles[1].contains(pressPoint.x, pressPoint.y)) {
                    cursor = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
                } else if (handles[2].contains(pressPoint.x, pressPoint.y)) {
                    cursor = Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
                } else if (handles[3].contains(pressPoint.x, pressPoint.y)) {
                    cursor = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
                } else if (handles[4].contains(pressPoint.x, pressPoint.y)) {
                    cursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
                } else if (handles[5].contains(pressPoint.x, pressPoint.y)) {
                    cursor = Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
                } else if (handles[6].contains(pressPoint.x, pressPoint.y)) {
                    cursor = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
                } else if (handles[7].contains(pressPoint.x, pressPoint.y)) {
                    cursor = Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
                } else if (bottomBar.contains(pressPoint.x, pressPoint.y)) {
                    cursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
                    status = Messages.get("doc.StateMove");
                } else if (overflowed && getOverflowMarkRect().contains(pressPoint.x, pressPoint.y)) {
                    // 内容溢出
                    cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
                    status = "编辑内容";
                } else if (handles[8].contains(pressPoint.x, pressPoint.y)) {
                    // Inside the content area the format painter comes first. Next is dragging an
                    // existing selection, when the caret under the pointer falls between its start
                    // and end, then a drawing tool, then move hints. A shape with no items and
                    // with side handles can be moved straight from its content area.
                    if (context.formatPainter.button.isSelected()) {
                        // 格式刷
                        cursor = context.formatPainter.cursor;
                        status = Messages.get("doc.StateClickBrush");
                    } else if (selection.hasSelection()) {
                        Caret pos = getCaretAt(e.getPoint());
                        if (pos.compareTo(selection.start) >= 0 && pos.compareTo(selection.end) <= 0) {
                            cursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
                            if (e.isControlDown()) {
                                status = Messages.get("doc.DragCopySelected");
                            } else {
                                status = Messages.get("doc.DragSelected");
                            }
                        } else {
                            status = "";
                        }
                    } else if (context.getToolState() != 0) {
                        cursor = drawCursor;
                        status = Messages.get("doc.StateDraw");
                    } else if (movable) {
                        if (!hasItems() && sideHandles) {
                            cursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
                            status = Messages.get("doc.StateMove");
                        } else {
                            if (isBackChild()) {
                                status = Messages.get("doc.StatePressAltDrag");
                            } else {
                                status = Messages.get("doc.StatePressCtrlMove");
                            }
                        }
                    }
                } else if (fastEditable && getFastEditRect().contains(pressPoint.x, pressPoint.y)) {
                    // 快速输入
                    cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
                    status = Messages.get("doc.StateFastEdit");
                } else {
                    cursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
                    if (isBackChild()) {
                        status = Messages.get("doc.StateDrag");
                    } else {
                        status = Messages.get("doc.StateMove");
                    }
                }
            }
            context.setStatus(status);
            setCursor(cursor);
        } else {
            // Neither the locked branch nor resizable: this runs the same format-painter,
            // selection-drag and drawing checks as the content area, with no handle tests.
            Cursor cursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
            String status = "";
            if (context.formatPainter.button.isSelected()) {
                // 格式刷
                cursor = context.formatPainter.cursor;
                status = Messages.get("doc.StateClickBrush");
            } else if (selection.hasSelection()) {
                Caret pos = getCaretAt(e.getPoint());
                if (pos.compareTo(selection.start) >= 0 && pos.compareTo(selection.end) <= 0) {
                    cursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
                    if (e.isControlDown()) {
                        status = Messages.get("doc.DragCopySelected");
                    } else {
                        status = Messages.get("doc.DragSelected");
                    }
                }
            } else if (context.getToolState() != 0) {
                cursor = drawCursor;
                status = Messages.get("doc.StateDraw");
            }
            context.setStatus(status);
            setCursor(cursor);
        }
        // While a drawing tool is active, the marquee is reset to an empty alignment frame at the
        // pointer.
        if (context.getToolState() != 0) {
            marquee.setMode(SelectionBox.MODE_ALIGN);
            marquee.setFrame(e.getX(), e.getY(), 0, 0);
            repaint();
        }
    }

    protected void onActivate(MouseEvent e) {
        // After the base handling the shape marks itself selected. Without Shift or Ctrl the
        // parent clears the other shapes' selections, so those keys add to the selection instead.
        super.onActivate(e);
        // 显示手柄
        selected = true;
        repaint();
        if (getParent() instanceof Cursors) {
            // 取消其它形状状态
            Cursors p = (Cursors) getParent();
            if (!e.isShiftDown() && !e.isControlDown()) {
                p.clearOtherSelections((Cursors) this);
            }
        }
    }

    /**
     * 响应选择框操作
     *
     * @param ctrl  是否复制单元
     * @param shift 是否强制整体移动
     */
    protected void onMouseSelect(boolean ctrl, boolean shift) {
        // Locked shapes ignore the release. The move is the release point minus the press point,
        // so a press at 10,10 and a release at 25,5 moves by 15 and -5.
        if (model.locked) {
            return;
        }
        Cursors parent = null;
        // A shape whose parent is neither a Cursors nor a DocumentPanel only resizes itself, and
        // only when the press was on one of handles 0 to 7 and Ctrl is up. A press anywhere else
        // does nothing.
        if (!(getParent() instanceof Cursors) && !(getParent() instanceof DocumentPanel)) {
            // 拖动手柄。
            int nudgeDeltaX = releasePoint.x - pressPoint.x;
            int nudgeDeltaY = releasePoint.y - pressPoint.y;
            for (int i = 0; i < handles.length; i++) {
                if (i < handles.length - 1 && handles[i].contains(pressPoint)) {
                    if (!ctrl) {
                        nudgeShape(new BoundsRef(this), i, nudgeDeltaX, nudgeDeltaY);
                    }
                    return;
                }
            }
            return;
        }
        // The target for moves is the DocumentPanel's model or the Cursors parent itself.
        if (getParent() instanceof DocumentPanel) {
            parent = ((DocumentPanel) getParent()).getModel();
        } else {
            parent = (Cursors) getParent();
        }
        // 计算旋转
        int targetHandle = 0;

        if (targetHandle > 0 && marquee != null) {
            // 计算角度
            int angle = (int) (Math.atan((double) (releasePoint.y - getHeight() / 2) / (double) (releasePoint.x - getWidth() / 2)) / Math.PI * 360
                    + 180);
            if (isBackChild()) {
                // 设置旋转属性
                ((Shape2) context.getCurrentView()).setProperty(targetHandle == 9 ? "rotate" : "srotate", String.valueOf(angle));
                parent.repaint();
            } else {
                parent.moveSelection(targetHandle, angle, 0, false);
            }
            // 关闭选择区。
            marquee.setMode(SelectionBox.MODE_NONE);
        } else {
            int nudgeDeltaX = releasePoint.x - pressPoint.x;
            int nudgeDeltaY = releasePoint.y - pressPoint.y;
            // Back-layer children resize only through handles 0 to 7. With Ctrl, the parent's
            // marquee is set to the shape's bounds inside the pad and that marquee is resized
            // instead of the shape. Without Ctrl, the shape is resized, the parent syncs its
            // paragraph and the marquee is hidden.
            if (isBackChild()) {
                // 背景层子元素
                for (int i = 0; i < handles.length; i++) {
                    if (i < handles.length - 1 && handles[i].contains(pressPoint)) {
                        if (ctrl) {
                            Rectangle bounds = getBounds();
                            bounds.setFrame(bounds.getX() + context.getPad(), bounds.getY() + context.getPad(),
                                    bounds.getWidth() - context.getPad() * 2, bounds.getHeight() - context.getPad() * 2);
                            parent.marquee.setMode(SelectionBox.MODE_ALIGN);
                            parent.marquee.setFrame(bounds);
                            nudgeShape(new BoundsRef(parent.marquee), i, nudgeDeltaX, nudgeDeltaY);
                        } else {
                            nudgeShape(new BoundsRef(this), i, nudgeDeltaX, nudgeDeltaY);
                            parent.syncParagraph();
                            parent.marquee.setMode(SelectionBox.MODE_NONE);
                        }
                        parent.repaint();
                        return;
                    }
                }
                return;
            }
            // Shift, or a press on bottomBar, moves the whole selection through handle 8, passing
            // Ctrl on for copying.
            if (shift) {
                // 强制移动
                parent.moveSelection(8, nudgeDeltaX, nudgeDeltaY, ctrl);
            } else {
                // 检查是否拖动底部区域
                if (bottomBar.contains(pressPoint)) {
                    parent.moveSelection(8, nudgeDeltaX, nudgeDeltaY, ctrl);
                } else {
                    // Otherwise the first of handles 0 to 7 under the press resizes the selection
                    // and ends the loop. If none matched, handle 8 moves the selection when the
                    // press was outside the content area or the shape has no items. A press inside
                    // a shape that has items starts no move.
                    for (int i = 0; i < handles.length; i++) {
                        if (i < handles.length - 1) {
                            if (handles[i].contains(pressPoint)) {
                                parent.moveSelection(i, nudgeDeltaX, nudgeDeltaY, ctrl);
                                break;
                            }
                        } else if (!handles[i].contains(pressPoint) || !hasItems()) {
                            parent.moveSelection(i, nudgeDeltaX, nudgeDeltaY, ctrl);
                        }
                    }
                }
            }
            // Without Ctrl, the editor's selection display is refreshed for the current view.
            if (!ctrl) {
                context.refreshSelection(context.getCurrentView(), true);
            }
        }
    }

    protected Rectangle getLeftGripRect() {
        // Two squares, each two pads wide, flank the top-centre handle. The left one ends one pad
        // left of the centre and the right one starts one pad right of it, leaving room for handle
        // 1 when side handles are on.
        return new Rectangle(getWidth() / 2 - context.getPad() * 3, 0, context.getPad() * 2, context.getPad() * 2);
    }

    protected Rectangle getRightGripRect() {
        return new Rectangle(getWidth() / 2 + context.getPad(), 0, context.getPad() * 2, context.getPad() * 2);
    }

    /**
     * 允许编辑
     *
     * @return
     */
    protected boolean isEditingAllowed() {
        // bottomBar sits inside handle 8, so it is excluded here: editing needs a press in the
        // content area but not on the bar.
        if (handles[8].contains(pressPoint.x, pressPoint.y) && !bottomBar.contains(pressPoint.x, pressPoint.y)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 按下位置不在手柄和按钮上时返回 true
     *
     * @return
     */
    protected boolean isDragAllowed() {
        // bottomBar is tested first because it lies inside handle 8 and must still allow dragging.
        // Any other press on a handle, grip or fast-edit button refuses the drag, which leaves
        // only the free parts of the pad border.
        if (bottomBar.contains(pressPoint.x, pressPoint.y)) {
            return true;
        } else if (handles[0].contains(pressPoint.x, pressPoint.y) || handles[1].contains(pressPoint.x, pressPoint.y)
                || handles[2].contains(pressPoint.x, pressPoint.y) || handles[3].contains(pressPoint.x, pressPoint.y)
                || handles[4].contains(pressPoint.x, pressPoint.y) || handles[5].contains(pressPoint.x, pressPoint.y)
                || handles[6].contains(pressPoint.x, pressPoint.y) || handles[7].contains(pressPoint.x, pressPoint.y)
                || handles[8].contains(pressPoint.x, pressPoint.y) || getLeftGripRect().contains(pressPoint.x, pressPoint.y)
                || getRightGripRect().contains(pressPoint.x, pressPoint.y) || (fastEditable && getFastEditRect().contains(pressPoint.x, pressPoint.y))) {
            return false;
        } else {
            return true;
        }
    }

    protected String getVerticalAlign() {
        return model.verticalAlign;
    }

    /**
     * 绘制图层
     *
     * @param g
     */
    protected void paintChildrenLayer(Graphics g, boolean bottomLayer) {
        // The marquee is painted at the start of both layer passes. Each floating shape is drawn
        // only in the pass for its layer, and only when its origin lies inside this shape.
        marquee.paintSelection(g);
        // 绘制浮动元素
        for (int i = 0; i < floatShapes.size(); i++) {
            Shape2 s = (Shape2) floatShapes.get(i);
            if ((bottomLayer && s.isBottomLayer() || !bottomLayer && !s.isBottomLayer()) && s.getX() < getWidth() && s.getY() < getHeight()) {
                // Line shapes also have their model paint the line in this shape's coordinates,
                // offset by the pad, before the shape prints itself into a graphics placed at its
                // own bounds.
                if (s instanceof PlainLine) {
                    ((EllipseShape) ((PlainLine) s).model).paintLine((Graphics2D) g, s.getX() + context.getPad(), s.getY() + context.getPad());
                }
                // 绘制时转换坐标
                s.print(g.create(s.getX(), s.getY(), s.getWidth(), s.getHeight()));
            }
        }
    }

    protected void applyTransform(Graphics2D g) {
        // Works on a copy of the graphics, clipped to the area inside the pad and scaled by the
        // zoom, so the model paints in model units from the content corner and the caller's
        // graphics is not changed.
        g = (Graphics2D) g.create(context.getPad(), context.getPad(), getWidth() - context.getPad() * 2 + 1, getHeight() - context.getPad() * 2 + 1);
        g.scale(context.getZoom(), context.getZoom());
        // The view filters what it paints itself (paintImage), so the model paints unfiltered here.
        String filter = model.filter;
        // The filter is blanked only for this paint and restored in finally, so an exception from
        // model.paint still leaves it in place.
        model.filter = "";
        try {
            model.paint(g);
        } finally {
            model.filter = filter;
        }
    }

    protected Shape getTransformedShape(Graphics2D g) {
        // 获取默认的路径
        Shape shape = model.createShape();
        // 把坐标系转换到与Graphics一致的，向右下偏移pad距离
        AffineTransform at = new AffineTransform();
        // Moves the model's shape right and down by the pad so it matches component coordinates.
        at.translate(context.getPad(), context.getPad());
        return at.createTransformedShape(shape);
    }

    /**
     * 获取快速编辑区域
     *
     * @return
     */
    private Rectangle2D getFastEditRect() {
        // The button sits left of the top-right handle: its left edge is two and a half handle
        // widths before the handle, and it is two widths wide, leaving a gap of half a width. With
        // pad 4 and width 100, the handle starts at 92 and the button spans 72 to 88.
        Rectangle2D gripSe = handles[2];
        return new Rectangle2D.Double(gripSe.getX() - gripSe.getWidth() * 2.5, gripSe.getY(), gripSe.getWidth() * 2, gripSe.getHeight());
    }

    protected void paintHandles(Graphics2D g) {
        // Nothing is drawn when the shape cannot be resized or is locked, and handle 8 is never
        // drawn. Each handle is drawn one pixel smaller on every side.
        if (resizable && !model.locked) {
            Cursors cursor = context.getCurrentView();
            g.setStroke(new BasicStroke(1f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 0, null, 0));
            for (int i = 0; i < handles.length - 1; i++) {
                // 内容区域不绘制
                Rectangle2D handle = handles[i];
                Rectangle2D.Double smaller = new Rectangle2D.Double(handle.getX() + 1, handle.getY() + 1, handle.getWidth() - 2, handle.getHeight() - 2);
                // Square handles fill green while dropping is set, gray on the editor's current
                // view and white otherwise, each with a black outline. Strip handles are filled
                // with the hatch instead.
                if (sideHandles) {
                    if (dropping) {
                        g.setColor(Color.GREEN);
                    } else {
                        if (this == cursor) {
                            g.setColor(Color.GRAY);
                        } else {
                            g.setColor(Color.WHITE);
                        }
                    }
                    g.fill(smaller);
                    g.setColor(Color.BLACK);
                    g.draw(smaller);
                } else {
                    g.setPaint(getHatchPaint());
                    g.fill(smaller);
                }
            }
        }
    }

    private void paintFastEdit(Graphics2D g) {
        // The button is a highlight-colored rounded rectangle one pixel inside getFastEditRect.
        if (fastEditable) {
            g.setStroke(new BasicStroke(1f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 0, null, 0));
            Rectangle2D gripSe = getFastEditRect();
            RoundRectangle2D.Double smaller = new RoundRectangle2D.Double(gripSe.getX() + 1, gripSe.getY() + 1, gripSe.getWidth() - 2, gripSe.getHeight() - 2, 4, 4);
            g.setColor(SwingUtil.getHighlightColor());
            g.fill(smaller);
        }
    }

    protected int getFooterHeight() {
        // The stroke width is cut to a whole number before the pixel conversion, so 2.7 counts as
        // 2.
        return context.toPixels((double) (int) model.strokeWidth);
    }

    protected void applyStyle(Graphics2D g) {
        model.applyStyle(g);
    }

    /**
     * 设置控件的位置，以底部为基点。
     *
     * @param x
     * @param y
     * @param parentHeight
     */
    public void setLocationFromBottom(double x, double y, double parentHeight) {
        // The location is shifted by the pad so the content area, not the outer border, lands on
        // the target: the left content edge at x and the bottom content edge at y plus
        // parentHeight. With pad 4, height 50, y 10 and parentHeight 100, the top is 64 and the
        // content bottom is 110.
        setLocation((int) x - context.getPad(), (int) (y + parentHeight - getHeight() + context.getPad()));
    }

    public ContentNode syncModel() {
        // Rebuilds model.children from the view: paragraphs first, then floating shapes, each
        // float synced recursively. Back shapes are not added on their own.
        if (hasChildren()) {
            model.children.clear();
            for (int i = 0; i < paragraphs.size(); i++) {
                ChildLayer line = (ChildLayer) paragraphs.get(i);
                model.children.add(line.toBox());
            }
            for (int i = 0; i < floatShapes.size(); i++) {
                Shape2 s = (Shape2) floatShapes.get(i);
                model.children.add(s.syncModel());
            }
            model.cache = null;
        }
        return model;
    }

    public void refreshLayout() {
        // Re-reads the bounds from the model, then does the same for every floating and back
        // shape, recursing through nested shapes.
        updateBounds();
        for (int i = 0; i < floatShapes.size(); i++) {
            ((Shape2) floatShapes.get(i)).refreshLayout();
        }
        for (int i = 0; i < backShapes.size(); i++) {
            ((Shape2) backShapes.get(i)).refreshLayout();
        }
    }

    public void updateBounds() {
        // The flag stops setBounds from writing pixel values back into the model while the model
        // is the source. finally clears it even if layout throws.
        updatingBounds = true;
        try {
            setBounds(context.toPixels((double) model.left), context.toPixels((double) model.top), context.toPixels((double) model.width) + 2 * context.getPad(),
                    context.toPixels((double) model.height) + 2 * context.getPad());
        } finally {
            updatingBounds = false;
        }
    }

    public void setAlign(String align) {
        setProperty("align", align);
    }

    protected void onArrowKey(int key, boolean ctrl) {
        // Arrow keys are replayed as a drag through onMouseSelect, by the editor's nudge step.
        // With Ctrl, left and right drag the right-edge handle 4 and up and down drag the bottom
        // handle 6, resizing the shape. Otherwise the press is put in the left pad border just
        // below the top-left corner handle, outside handle 0 and the content area.
        if (ctrl) {
            if (key == ARROW_LEFT) {
                pressPoint.setLocation(handles[4].getCenterX(), handles[4].getCenterY());
                releasePoint.setLocation(pressPoint.getX() - context.getNudgeStep(), pressPoint.getY());
            } else if (key == ARROW_RIGHT) {
                pressPoint.setLocation(handles[4].getCenterX(), handles[4].getCenterY());
                releasePoint.setLocation(pressPoint.getX() + context.getNudgeStep(), pressPoint.getY());
            } else if (key == ARROW_UP) {
                pressPoint.setLocation(handles[6].getCenterX(), handles[6].getCenterY());
                releasePoint.setLocation(pressPoint.getX(), pressPoint.getY() - context.getNudgeStep());
            } else if (key == ARROW_DOWN) {
                pressPoint.setLocation(handles[6].getCenterX(), handles[6].getCenterY());
                releasePoint.setLocation(pressPoint.getX(), pressPoint.getY() + context.getNudgeStep());
            }
        } else {
            pressPoint.setLocation(handles[0].getCenterX(), handles[0].getY() + context.getPad() * 2 + 1);
            if (key == ARROW_LEFT) {
                releasePoint.setLocation(pressPoint.getX() - context.getNudgeStep(), pressPoint.getY());
            } else if (key == ARROW_RIGHT) {
                releasePoint.setLocation(pressPoint.getX() + context.getNudgeStep(), pressPoint.getY());
            } else if (key == ARROW_UP) {
                releasePoint.setLocation(pressPoint.getX(), pressPoint.getY() - context.getNudgeStep());
            } else if (key == ARROW_DOWN) {
                releasePoint.setLocation(pressPoint.getX(), pressPoint.getY() + context.getNudgeStep());
            }
        }
        onMouseSelect(false, false);
        // Each nudge marks the editor as changed.
        context.changed();
    }

    /**
     * 替换对象的文本
     *
     * @param matchText
     * @param replaceText
     * @param count
     */
    public void replaceText(String matchText, String replaceText, int count) {
        // After the base class replaces the text in the content, each model attribute value is run
        // through TextReplacer with the same match, replacement and count.
        super.replaceText(matchText, replaceText, count);
        // 替换属性文本
        for (String key : (Set<String>) model.attributes.keySet()) {
            model.attributes.put(key, TextReplacer.replace((String) model.attributes.get(key), matchText, replaceText, count));
        }
    }

    /**
     * 鼠标按下后响应
     *
     * @param x
     * @param y
     * @param e
     */
    protected void onPointerAt(int x, int y, MouseEvent e) {
        // The overflow mark, tested against pressPoint, takes priority over the fast-edit button,
        // which is tested against the given x and y.
        if (overflowed && getOverflowMarkRect().contains(pressPoint.x, pressPoint.y)) {
            // 溢出图标
            context.editContent(this);
        } else if (fastEditable && getFastEditRect().contains(x, y)) {
            // 快速编辑
            onFastEdit();
        }
    }

    protected void onDoubleClick(MouseEvent e) {
        // An empty fast-editable shape opens fast edit. Otherwise the base double click runs and
        // the selection display is refreshed for this shape.
        if (fastEditable && !hasItems()) {
            // 允许快速编辑空框
            onFastEdit();
        } else {
            super.onDoubleClick(e);
            context.refreshSelection(this, true);
        }
    }

    /**
     * Empty hook, run by a press on the fast-edit button or a double click on an empty
     * fast-editable shape.
     */
    protected void onFastEdit() {
    }

    public void drop(DropTargetDropEvent e) {
        Point location = e.getLocation();
        // Only drops inside the pad border are handled. Drops on the border are completed as
        // successful without inserting anything.
        if (location.x >= context.getPad() && location.x < getWidth() - context.getPad() && location.y >= context.getPad() && location.y < getHeight() - context.getPad()) {
            // 进入可拖放区域再执行拖动动作
            super.drop(e);
        } else {
            e.dropComplete(true);
        }
    }

    protected void onMouseEntered(MouseEvent e) {
        // Set on entry so paintComponent draws the dashed outline and the hatch over the bar.
        pressed = true;
        repaint();
    }

    protected void onMouseExited(MouseEvent e) {
        // The marquee that updateCursor sets up while a drawing tool is active is turned off when
        // the pointer leaves.
        if (context.getToolState() != 0) {
            marquee.setMode(SelectionBox.MODE_NONE);
        }
        pressed = false;
        repaint();
    }

    protected void paintChildren(Graphics g) {
        super.paintChildren(g);
    }

    public boolean isBottomLayer() {
        // Floating shapes whose layer is "bottom" are drawn under the text by paintChildrenLayer;
        // every other value puts them on top.
        return model.layer.equals("bottom");
    }

    public static void assignOwner(Shape2 shape, Document2 parent) {
        // Sets the owning document on the model, then on every paragraph item and floating shape,
        // recursing into nested shapes.
        shape.model.document = parent;
        for (int i = 0; i < shape.paragraphs.size(); i++) {
            ChildLayer line = (ChildLayer) shape.paragraphs.get(i);
            for (int j = 0; j < line.items.size(); j++) {
                assignOwnerTo(shape.context, line.items.get(j), parent);
            }
        }
        for (int i = 0; i < shape.floatShapes.size(); i++) {
            assignOwnerTo(shape.context, shape.floatShapes.get(i), parent);
        }
    }

    private static void assignOwnerTo(Editor context, Object child, Document2 parent) {
        // Text items take the owner directly. Each table cell model is wrapped in a new Shape2 so
        // its own paragraphs and floats get the owner too, and then the table view itself is
        // handled.
        if (child instanceof TextStyle) {
            ((TextStyle) child).attrs.document = parent;
        } else if (child instanceof TableView) {
            TableView p = (TableView) child;
            for (int y = 0; y < p.cells.length; y++) {
                for (int x = 0; x < p.cells[y].length; x++) {
                    assignOwner(new Shape2(context, p.cells[y][x]), parent);
                }
            }
            assignOwner((Shape2) child, parent);
        } else if (child instanceof Shape2) {
            assignOwner((Shape2) child, parent);
        }
    }

    public boolean hasText2() {
        // Unlike hasContent, this reads paragraphs. No paragraphs at all means no text, and so
        // does a single paragraph holding one empty TextStyle.
        boolean hasText = true;
        if (paragraphs.size() == 0) {
            hasText = false;
        } else if (paragraphs.size() == 1) {
            ChildLayer line = (ChildLayer) paragraphs.get(0);
            if (line.items.size() == 1 && line.items.get(0) instanceof TextStyle && ((TextStyle) line.items.get(0)).getText().length() == 0) {
                hasText = false;
            }
        }
        return hasText;
    }

    public void applyStyle(String key, Object value) {
        // Vertical alignment goes straight onto the model when no text is selected. With a
        // selection, or for any other key, the base class applies it.
        if (key.equals("valign") && !selection.hasSelection()) {
            // 设置控件的垂直对齐
            model.verticalAlign = (String) value;
        } else {
            super.applyStyle(key, value);
        }
    }

    /**
     * 获取可用于数据保存的副本
     *
     * @return
     */
    public PropertyMap toDataCopy() throws HgException {
        // syncModel runs first, so what is copied matches the view's current paragraphs and
        // floating shapes, not a stale model.
        PropertyMap copy = (PropertyMap) syncModel();
        // Only the synced children are placed in a fresh holder. A copy that fails throws, so
        // no empty map is saved as the content.
        PropertyMap holder = new PropertyMap(newDocumentModel());
        holder.children.addAll(copy.children);
        return (PropertyMap) ContentNode.copyNode(holder.document, holder);
    }
}
