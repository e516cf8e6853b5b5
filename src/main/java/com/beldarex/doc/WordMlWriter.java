/*
 * Turns a layout model of blocks, text runs and positioned boxes into WordprocessingML elements
 * with dom4j, and records every referenced external part as a Relationship in a separate document.
 * The public writeParagraph starts the flow. Each run goes to writeTextRun, which may split it
 * into further paragraphs at newlines. Each box goes through writeDrawingObject to
 * writeFloatingObject, which sends it to writePicture, writeTable, or builds a VML text-box shape
 * whose body and cells call writeParagraph again. All writes share the relationship-id counter,
 * the image list, the embedding and chunk maps, and the docPr counter. setDocument must run before
 * anything that adds a relationship, and getImages, getEmbeddings and getChunks return what was
 * gathered.
 */
package com.beldarex.doc;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Writer for Open XML documents.
 * 
 */
public class WordMlWriter {

    /**
     * Scale factor for point-valued lengths such as indents, line spacing, grid columns, row
     * heights and cell widths before they are written; for example an indent of 10 becomes "150".
     */
    private static final int twipsPerPoint = 15;

    /**
     * Indexed by TextRun.underline minus one, so 1 gives "single" and 8 gives "wave"; any value
     * above 8 is sent to index 1.
     */
    private static final String[] underlineStyles = {"single", "double", "thick",
            "dotted", "dash", "dotDash", "dotDotDash", "wave"};
    
    /**
     * One counter for every relationship id this writer issues (hyperlinks, charts, diagrams,
     * images, embeddings, chunks), so ids do not collide across kinds within one writer.
     */
    private int relIdCounter = 0;
    
    /**
     * Relationships document whose root receives every Relationship element; it is null until
     * setDocument is called, so hyperlinks, images and the add...Rel methods need it set first.
     */
    private Document document = null;

    /** List of com.hg.swing.ImagePart items. */
    private List images = new ArrayList();
    
    /**
     * Embedded packages keyed by the relationship id that addEmbeddingRel issued for them, exposed
     * through getEmbeddings.
     */
    private Map embeddings = new HashMap();
    
    /** Map of target part name to chunk object. */
    private Map chunks = new HashMap();
    
    /**
     * Starts at 10000 and grows by one per nextDocPrId call, giving each inline picture its own
     * wp:docPr id within this writer.
     */
    private int docPrIdCounter = 10000;
    

    /**
     * Writes a top-level paragraph with inShape false, so boxes that are neither tables nor
     * image-like become VML text-box shapes rather than rendered pictures.
     */
    public void writeParagraph(Element container, Block block) {
        writeParagraph(container, block, false);
    }
    
    /**
     * Creates w:pPr first so that properties added late, such as the page-break settings, still
     * come before the runs. Leading items or the first-line indent come next, then the children in
     * order, then the optional page break. inShape is passed down so nested boxes inside a text
     * box are written as pictures or tables.
     */
    private void writeParagraph(Element container, Block block, boolean inShape) {
        Element paragraph = container.addElement("w:p");
        
        Element paragraphProps = paragraph.addElement("w:pPr"); //$NON-NLS-1$
        
        // Minimum line height is lineSpacing plus the base font size plus one, scaled; for example
        // lineSpacing 4 with a 12-point first run gives (4+12+1)*15 = "255".
        if (block.lineSpacing != 0) {
            int defaultFontSize = XFont.defaultFontSize;
            // The base size comes from the first child only: a TextRun's fontSize, a box's height,
            // or XFont.defaultFontSize when the block is empty or the first child is something
            // else.
            if (block.children.size() > 0) {
                if (block.children.get(0) instanceof TextRun)
                    defaultFontSize = ((TextRun) block.children.get(0)).fontSize;
                else if (block.children.get(0) instanceof PropertyMap) {
                    defaultFontSize = ((PropertyMap) block.children.get(0)).height;
                }
            }
            
            Element spacing = paragraphProps.addElement("w:spacing"); //$NON-NLS-1$
            spacing.addAttribute("w:line", //$NON-NLS-1$
                    String.valueOf((block.lineSpacing + defaultFontSize + 1) * twipsPerPoint));
            spacing.addAttribute("w:lineRule", "atLeast"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        
        // o holds the most recently added property element, and the right-indent step depends on
        // it still being the w:ind created for a left indent.
        Object o = null;
        
        if (block.leftIndent != 0) {
            o = paragraphProps.addElement("w:ind");
            ((Element) o).addAttribute("w:left", //$NON-NLS-1$
                    String.valueOf(block.leftIndent * twipsPerPoint));
        }

        if (block.rightIndent != 0) {
            // A w:ind is created only when no left indent made one; otherwise the right value is
            // added to that same element through o.
            if (block.leftIndent == 0)
                o = paragraphProps.addElement("w:ind");
            ((Element) o).addAttribute("w:right", //$NON-NLS-1$
                    String.valueOf(block.rightIndent * twipsPerPoint));
        }

        // substring(1) drops the first character of toColorString's result for the w:fill value,
        // while the VML attributes further down keep the string whole.
        if (block.background != null) {
            o = paragraphProps.addElement("w:shd");
            ((Element) o).addAttribute("w:fill", com.hg.util.TextFormat.toColorString( //$NON-NLS-1$
                    block.background, false).substring(1));
        }
        
        // Only these three alignments are written; "left" or any other value leaves w:jc out.
        if (block.align.equals("center") || block.align.equals("right") //$NON-NLS-1$ //$NON-NLS-2$
                || block.align.equals("distribute")) { //$NON-NLS-1$
            o = paragraphProps.addElement("w:jc");
            ((Element) o).addAttribute("w:val", block.align); //$NON-NLS-1$
        }
        
        // Outline levels are zero-based, so headingLevel 1 becomes w:outlineLvl "0" and 3 becomes
        // "2".
        if (block.headingLevel != 0) {
            paragraphProps.addElement("w:outlineLvl").addAttribute("w:val", //$NON-NLS-1$ //$NON-NLS-2$
                    String.valueOf(block.headingLevel-1));
        }

        // The first-line indent is twice the first run's font size, scaled; a 12-point run gives
        // 12*15*2 = "360". In this case the leading items are not written at all, because they
        // only appear in the else branch.
        if (block.isFirstLineIndent()) {
            int indentSize = XFont.defaultFontSize;
            if (block.children.size() > 0 && block.children.get(0) instanceof TextRun)
                indentSize = ((TextRun) block.children.get(0)).fontSize;

            // If the lookup returns an indentation element the firstLine attribute is added to it;
            // otherwise a fresh w:ind is created for it.
            Element ind = paragraphProps.element("ind");
            (ind != null ? ind : paragraphProps.addElement("w:ind")).addAttribute("w:firstLine", //$NON-NLS-1$ //$NON-NLS-2$
                    String.valueOf(indentSize * twipsPerPoint * 2));
            
            // Adds an east-Asian font hint to the run properties of the paragraph mark, matching
            // the hint every run gets in writeTextRun.
            paragraphProps.addElement("w:rPr").addElement("w:rFonts") //$NON-NLS-1$ //$NON-NLS-2$
                    .addAttribute("w:hint", "eastAsia"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else {
            // Leading items from getLeadingItems are written into this paragraph ahead of the
            // regular children, with runs and boxes handled the same way as in the main loop.
            ArrayList contents = block.getLeadingItems();
            if (contents != null) {
                for (int i = 0; i < contents.size(); i++) {
                    ContentNode node = (ContentNode) contents.get(i);
                    if (node instanceof TextRun)
                        writeTextRun(container, block, inShape, 
                                paragraph, (TextRun) node);
                    else if (node instanceof PropertyMap) {
                        writeDrawingObject(paragraph, (PropertyMap) node, inShape, block);
                    }
                }
            }
        }
        
        // Saved because writeTextRun clears block.pageBreak when it splits a run at newlines; the
        // value is restored at the end.
        boolean pageBreak = block.pageBreak;
        
        for (int i = 0; i < block.children.size(); i++) {
            ContentNode node = (ContentNode) block.children.get(i);
            if (node instanceof TextRun) {
                // A first run that starts with a tab, in a block with no prefix, has the tab
                // turned into a first-line indent: "\tHello" at 10 points is written as "Hello"
                // with firstLine 10*15*2 = "300".
                if (i == 0 && block.prefix.length() == 0
                        && ((TextRun) node).text.startsWith("\t")) { //$NON-NLS-1$
                    // The run is cloned so that removing the tab does not change the block's own
                    // run for later writes of the same block.
                    TextRun run = (TextRun) node.clone();

                    Element ind = paragraphProps.element("ind");
                    (ind != null ? ind : paragraphProps.addElement("w:ind")).addAttribute("w:firstLine", //$NON-NLS-1$ //$NON-NLS-2$
                            String.valueOf((run.fontSize * twipsPerPoint) * 2));

                    ((Element) paragraphProps.addElement("w:rPr").addElement("w:rFonts")) //$NON-NLS-1$ //$NON-NLS-2$
                            .addAttribute("w:hint", "eastAsia"); //$NON-NLS-1$ //$NON-NLS-2$

                    run.text = run.text.substring(1);
                    
                    writeTextRun(container, block, inShape, paragraph, run);
                }
                else
                    writeTextRun(container, block, inShape, paragraph, (TextRun) node);
            }

            else if (node instanceof PropertyMap) {
                writeDrawingObject(paragraph, (PropertyMap) node, inShape, block);
            }
        }

        // This reads block.pageBreak after the runs are written, so when a multi-line run has
        // moved the break to its last split paragraph, this paragraph emits no break.
        if (block.pageBreak) {
            paragraphProps.addElement("w:windowControl"); //$NON-NLS-1$

            // The break is a run holding w:br of type page, placed after all content runs of the
            // paragraph.
            paragraph.addElement("w:r") //$NON-NLS-1$
                    .addElement("w:br") //$NON-NLS-1$
                    .addAttribute("w:type", "page"); //$NON-NLS-1$ //$NON-NLS-2$

            // A one-unit atLeast line keeps the paragraph that holds only the break as short as
            // possible.
            Element o2 = paragraphProps.addElement("w:spacing"); //$NON-NLS-1$
            o2.addAttribute("w:line", String.valueOf(1)); //$NON-NLS-1$
            o2.addAttribute("w:lineRule", //$NON-NLS-1$
                    "atLeast"); //$NON-NLS-1$
        }
        // Puts back the flag that writeTextRun may have cleared, so the caller's Block leaves this
        // method with the value it had on entry.
        block.pageBreak = pageBreak;
    }

    /**
     * Writes a box with no extra offset; the offsets only change absolute left and top positions
     * when the box is written without an anchoring block.
     */
    private void writeDrawingObject(Element container, PropertyMap shape, boolean inShape, Block block) {
        writeFloatingObject(container, shape, inShape, block, 0, 0);
    }

    /**
     * Inside a text box only tables and pictures are produced, so a text box nested in another is
     * rendered as an image. Outside one, image-like types and any box with a fill image become
     * pictures, tables become w:tbl, and the rest become a VML shape with a text box. When block
     * is null the shape is absolutely positioned at box.left/top plus the offsets.
     */
    private void writeFloatingObject(Element container, PropertyMap shape, boolean inShape, Block block, int offsetX, int offsetY) {
        if (inShape) {
            if (shape instanceof TableBox) {
                writeTable(container, (TableBox) shape, block);
            }
            else
                writePicture(container, shape, block, offsetX, offsetY);
        } else if (shape instanceof ImageBox
                || shape instanceof EllipseShape
                || shape instanceof ChartBox
                || shape instanceof GraphicModel
                || shape instanceof BarcodeElement
                || shape instanceof GroupShape
                || shape instanceof GlyphElement
                || (shape instanceof PropertyMap && shape.fillImage.length() > 0)) {
            writePicture(container, shape, block, offsetX, offsetY);
        } else if (shape instanceof TableBox) {
            writeTable(container, (TableBox) shape, block);
        } else if (shape instanceof PropertyMap) {
            PropertyMap box = (PropertyMap) shape;

            StringBuffer style = new StringBuffer();
            if (block == null) {
                style.append("position:absolute;") //$NON-NLS-1$
                        .append("left:").append(box.left + offsetX) //$NON-NLS-1$
                        .append(";") //$NON-NLS-1$
                        .append("top:").append(box.top + offsetY) //$NON-NLS-1$
                        .append(";"); //$NON-NLS-1$
            }

            // Scans direct children, and children of child blocks, for any nested box; finding one
            // adds 10 to the written height, so a box of height 50 holding an image is written as
            // height 60.
            boolean zeroHeight = true;
            for (int j = 0; j < box.children.size(); j++) {
                if (box.children.get(j) instanceof PropertyMap) {
                    zeroHeight = false;
                    break;
                } else if (box.children.get(j) instanceof Block) {
                    Block innerBlock = (Block) box.children.get(j);
                    for (int k = 0; k < innerBlock.children.size(); k++) {
                        if (innerBlock.children.get(k) instanceof PropertyMap) {
                            zeroHeight = false;
                            break;
                        }
                    }
                }
            }

            style.append("width:").append(box.width).append(";") //$NON-NLS-1$ //$NON-NLS-2$
                    .append("height:").append(box.height //$NON-NLS-1$
                            + (zeroHeight ? 0 : 10)).append(";"); //$NON-NLS-1$

            // Top alignment is the default and writes no anchor; only center (as "middle") and
            // bottom are written.
            if (box.verticalAlign.equals("center")) //$NON-NLS-1$
                style.append("v-text-anchor:middle;"); //$NON-NLS-1$
            else if (box.verticalAlign.equals("bottom")) //$NON-NLS-1$
                style.append("v-text-anchor:bottom;"); //$NON-NLS-1$

            // Negative rotations are moved into 0..359 by adding 360, so -30 is written as
            // "rotation:330;".
            if (box.rotate != 0) {
                int rotation = box.rotate;
                if (rotation < 0)
                    rotation += 360;

                style.append("rotation:").append(rotation) //$NON-NLS-1$
                        .append(";"); //$NON-NLS-1$
            }

            // A new run and w:pict hold the v:shape, appended to the paragraph element passed as
            // container.
            Element vmlShape = ((Element) container.addElement("w:r") //$NON-NLS-1$
                    .addElement("w:pict") //$NON-NLS-1$
                    .addElement("v:shape")); //$NON-NLS-1$

            // Any href except the "$SIGN$" marker is copied onto the shape.
            if (box.href.length() > 0 && !box.href.equals("$SIGN$")) //$NON-NLS-1$
                vmlShape.addAttribute("href", box.href); //$NON-NLS-1$

            vmlShape.addAttribute("style", style.toString()); //$NON-NLS-1$

            // coordsize uses the same factor of 10 that toVmlPath applies to path points; a box of
            // 80 by 40 gets "800,400", so path coordinates map onto the box.
            vmlShape.addAttribute("coordsize", new StringBuffer( //$NON-NLS-1$
                    String.valueOf(box.width * 10)).append(",") //$NON-NLS-1$
                    .append(box.height * 10).toString());

            java.awt.Shape geometry = box.createShape();
            // The geometry from createShape is turned into VML path commands and closed with " x
            // e".
            vmlShape.addAttribute("path", new StringBuffer(toVmlPath(geometry, //$NON-NLS-1$
                    10)).append(" x e").toString()); //$NON-NLS-1$

            // A fill image that resolves to an image takes precedence over fillColor and any
            // gradient.
            BufferedImage image = box.fillImage.length() > 0 ? com.hg.doc.ImageLoader.resolveImage(box.document, box.fillImage) : null;

            if (image != null) {
                // addImageRel returns an existing id when an equal image was already added, so
                // repeated fill images share one media part.
                String imageId = addImageRel(image);

                Element o3 = vmlShape.addElement("v:fill"); //$NON-NLS-1$
                o3.addAttribute("r:id", imageId); //$NON-NLS-1$
                o3.addAttribute("rotate", "t"); //$NON-NLS-1$ //$NON-NLS-2$
                o3.addAttribute("type", "tile"); //$NON-NLS-1$ //$NON-NLS-2$
            } else if (box.fillColor != null) {
                vmlShape.addAttribute("fillcolor", com.hg.util.TextFormat.toColorString( //$NON-NLS-1$
                        box.fillColor, false));

                // A gradient fill is added only with a fill color and a gradientType other than
                // empty or "0"; color2 comes from gradientColor when it is set.
                if (box.gradientType.length() > 0 && !box.gradientType.equals("0")) {
                    Element gradient = vmlShape.addElement("v:fill");
                    gradient.addAttribute("rotate", "t");
                    gradient.addAttribute("type", "gradient");

                    if (box.gradientColor != null)
                        gradient.addAttribute("color2", com.hg.util.TextFormat.toColorString(
                                box.gradientColor, false));

                    // Index minus one, mod 4, selects the focus (100, 0, -50, 50) and, divided by
                    // 4, selects the angle (-90, 0, -135, -45); "6" gives remainder 1 and quotient
                    // 1, so focus "0%" and angle "0". Indices above 16 keep angle 0. A non-numeric
                    // type is caught and leaves the gradient fill with no focus or angle.
                    try {
                        int gradientIndex = Integer.parseInt(box.gradientType);
                        int focus = 0;
                        int angle = 0;

                        if (((gradientIndex - 1) % 4 == 0))
                            focus = 100;
                        else if (((gradientIndex - 1) % 4 == 1))
                            focus = 0;
                        else if (((gradientIndex - 1) % 4 == 2))
                            focus = -50;
                        else if (((gradientIndex - 1) % 4 == 3))
                            focus = 50;

                        if (((gradientIndex - 1) / 4 == 0))
                            angle = -90;
                        else if (((gradientIndex - 1) / 4 == 1))
                            angle = 0;
                        else if (((gradientIndex - 1) / 4 == 2))
                            angle = -135;
                        else if (((gradientIndex - 1) / 4 == 3))
                            angle = -45;

                        gradient.addAttribute("focus", new StringBuffer(
                                String.valueOf(focus)).append("%").toString());

                        gradient.addAttribute("angle", String.valueOf(angle));
                    } catch (Exception e) {
                        // noop
                    }
                }
            }

            // A box with no color gets a white stroke instead of an absent strokecolor.
            vmlShape.addAttribute("strokecolor", box.color != null // $NON-NLS-1$
                    ? com.hg.util.TextFormat.toColorString(box.color, false)
                    : "#ffffff"); //$NON-NLS-1$ // $NON-NLS-1$

            // The stroke weight is box.strokeWidth written with a "pt" suffix.
            vmlShape.addAttribute("strokeweight", new StringBuffer(String.valueOf( //$NON-NLS-1$
                    box.strokeWidth)).append("pt").toString()); //$NON-NLS-1$

            // A dash style is written only when strokeStyle is non-empty, not "0", and starts with
            // a digit; the string is passed through unchanged.
            if (box.strokeStyle.length() > 0 && !box.strokeStyle.equals("0") // $NON-NLS-1$ // $NON-NLS-1$
                    && Character.isDigit(box.strokeStyle.charAt(0))) {
                Element stroke = vmlShape.addElement("v:stroke"); //$NON-NLS-1$
                stroke.addAttribute("dashstyle", box.strokeStyle); //$NON-NLS-1$
            }

            Element textbox = vmlShape.addElement("v:textbox"); //$NON-NLS-1$

            // A shape anchored to a block gets w10:anchorlock; an absolutely positioned shape
            // (block null) does not.
            if (block != null)
                textbox.addElement("w10:anchorlock"); //$NON-NLS-1$

            // The same margin, divided by 3.77952768 and suffixed "mm", is used for all four inset
            // sides.
            String inset = new StringBuffer(String
                    .valueOf(box.margin / 3.77952768)).append("mm") // $NON-NLS-1$
                    .toString();

            textbox.addAttribute("inset", new StringBuffer(inset) //$NON-NLS-1$
                    .append(",").append(inset).append(",").append(inset) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    .append(",").append(inset).toString()); //$NON-NLS-1$

            // Only a textDirection of "v" changes the flow; every other value leaves horizontal
            // layout.
            if (box.textDirection.equals("v")) { // $NON-NLS-1$
                textbox.addAttribute("style", //$NON-NLS-1$
                        "layout-flow:vertical-ideographic"); //$NON-NLS-1$
            }

            Element txContent = textbox.addElement("w:txbxContent"); //$NON-NLS-1$
            // Body paragraphs are written with inShape true, so boxes inside them are written
            // through writePicture or writeTable.
            if (PropertyMap.hasParagraphs(box)) {
                ArrayList paragraphs = box.getBody();
                for (int k = 0; k < paragraphs.size(); k++) {
                    writeParagraph(txContent, (Block) paragraphs.get(k),
                            true);
                }
            }

            // Floating children all go into one extra paragraph at the end of the text box. A
            // fresh Block stands in when there is no anchoring block, so they are written on the
            // anchored path rather than with absolute positions.
            ArrayList children = box.getFloats();
            if (children.size() > 0) {
                Element o2 = txContent.addElement("w:p"); //$NON-NLS-1$
                Block contentBlock = block;
                if (contentBlock == null)
                    contentBlock = new Block(box.document);

                for (int k = 0; k < children.size(); k++) {
                    writeDrawingObject(o2, (PropertyMap) children
                            .get(k), true, contentBlock);
                }
            }
        }
    }

    /**
     * Walks the shape's path and scales each coordinate by scale before cutting it to int; with
     * scale 10 a move to (2.35, 4) becomes "m 23 40" and a line to (8, 0) "l 80 0". Commands are
     * separated by single spaces, and a close segment becomes "x".
     */
    private static String toVmlPath(java.awt.Shape shape, int scale) {
        StringBuffer buffer = new StringBuffer();

        PathIterator iterator = shape.getPathIterator(null);
        while (!iterator.isDone()) {
            if (buffer.length() > 0)
                buffer.append(" ");

            // A fresh array for each segment, so values from a longer earlier segment cannot carry
            // over.
            double[] coords = new double[6];

            int segment = iterator.currentSegment(coords);

            // All six slots are scaled although a move or line reads only the first two; the
            // unread slots have no effect on the output.
            for (int c = 0; c < coords.length; c++)
                coords[c] *= scale;

            // Quadratic segments are written as "qb" with one control point and an end point, and
            // cubic segments as "c" with two control points and an end point; any other segment
            // code adds nothing after the separator.
            switch (segment) {
            case PathIterator.SEG_MOVETO:
                buffer.append("m ");
                buffer.append((int) coords[0]).append(" ");
                buffer.append((int) coords[1]);
                break;

            case PathIterator.SEG_LINETO:
                buffer.append("l ");
                buffer.append((int) coords[0]).append(" ");
                buffer.append((int) coords[1]);
                break;

            case PathIterator.SEG_QUADTO:
                buffer.append("qb ");
                buffer.append((int) coords[0]).append(" ");
                buffer.append((int) coords[1]).append(" ");
                buffer.append((int) coords[2]).append(" ");
                buffer.append((int) coords[3]);
                break;

            case PathIterator.SEG_CUBICTO:
                buffer.append("c ");
                buffer.append((int) coords[0]).append(" ");
                buffer.append((int) coords[1]).append(" ");
                buffer.append((int) coords[2]).append(" ");
                buffer.append((int) coords[3]).append(" ");
                buffer.append((int) coords[4]).append(" ");
                buffer.append((int) coords[5]);
                break;

            case PathIterator.SEG_CLOSE:
                buffer.append("x");
                break;
            }

            iterator.next();
        }

        return buffer.toString();
    }

    /**
     * The w:tbl goes to the container's parent when the table sits inside a paragraph, since the
     * container is then a w:p. The paragraph is removed when the table is its block's only child.
     * A grid is then built, merged cells are resolved, and each row and cell is written with
     * content from syncInner.
     */
    private void writeTable(Element container, TableBox table, Block block) {
        Element tbl = null;

        if (block == null)
            tbl = container.addElement("w:tbl");
        else {
            tbl = container.getParent().addElement("w:tbl");
            
            if (block.children.size() == 1)
                container.getParent().remove(container);
        }
        
        Element tblPr = tbl.addElement("w:tblPr"); //$NON-NLS-1$

        // Table alignment and indent come from the enclosing block, which exists only when the
        // table is written inside a paragraph.
        if (block != null && (block.align.equals("center") //$NON-NLS-1$
                || block.align.equals("right") //$NON-NLS-1$
                || block.align.equals("distribute"))) { //$NON-NLS-1$
            tblPr.addElement("w:jc").addAttribute("w:val", block.align); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // The block's left indent becomes the table indent only when the table is the block's sole
        // child, the same case in which the paragraph is dropped.
        if (block != null && block.children.size() == 1
                && block.leftIndent != 0) {
            Element tblInd = tblPr.addElement("w:tblInd"); //$NON-NLS-1$
            tblInd.addAttribute("w:w", //$NON-NLS-1$
                    String.valueOf(block.leftIndent * twipsPerPoint));
            tblInd.addAttribute("w:type", "dxa"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        
        // Width 0 with type auto leaves the table width to the grid columns and cell widths.
        Element tblW = tblPr.addElement("w:tblW"); //$NON-NLS-1$

        tblW.addAttribute("w:w", "0"); //$NON-NLS-1$ //$NON-NLS-2$
        tblW.addAttribute("w:type", "auto"); //$NON-NLS-1$ //$NON-NLS-2$

        // Left and right cell margins are fixed at 96 dxa for every table.
        Element cellMar = tblPr.addElement("w:tblCellMar"); //$NON-NLS-1$

        Element left = cellMar.addElement("w:left"); //$NON-NLS-1$
        left.addAttribute("w:w", "96"); //$NON-NLS-1$ //$NON-NLS-2$
        left.addAttribute("w:type", "dxa"); //$NON-NLS-1$ //$NON-NLS-2$

        Element right = cellMar.addElement("w:right"); //$NON-NLS-1$
        right.addAttribute("w:w", "96"); //$NON-NLS-1$ //$NON-NLS-2$
        right.addAttribute("w:type", "dxa"); //$NON-NLS-1$ //$NON-NLS-2$

        // computeGrid runs before rowHeights and colWidths are read, and the two comma-separated
        // strings fix the grid's row and column counts.
        table.computeGrid();

        String[] rowParts = table.rowHeights.split(","); //$NON-NLS-1$
        String[] colParts = table.colWidths.split(","); //$NON-NLS-1$

        int[] rowHeights = new int[rowParts.length];
        int[] colWidths = new int[colParts.length];

        // Each row height entry is converted by IndexUtil.toInt with 24 as its second argument.
        for (int i = 0; i < rowHeights.length; i++)
            rowHeights[i] = com.hg.util.IndexUtil.toInt((Object) rowParts[i], 24);

        Element grid = tbl.addElement("w:tblGrid"); //$NON-NLS-1$

        // Column widths are converted with 96 as the second argument, and the last column gets 10
        // more; "100,50" gives grid columns "1500" and "900".
        for (int c = 0; c < colWidths.length; c++) {
            colWidths[c] = com.hg.util.IndexUtil.toInt((Object) colParts[c], 96);

            if (c == colWidths.length - 1) {
                colWidths[c] += 10;
            }

            grid.addElement("w:gridCol").addAttribute("w:w", String.valueOf( //$NON-NLS-1$ //$NON-NLS-2$
                    colWidths[c] * twipsPerPoint));
        }

        // The grid is sized by the split strings, not by the children, so a child whose row or
        // column falls outside it is skipped by the checks below.
        TableCell[][] cells = new TableCell[rowHeights.length][colWidths.length];

        // Children are placed by their own row and column; a later child at the same position
        // replaces an earlier one.
        for (int i = 0; i < table.children.size(); i++) {
            PropertyMap item = (PropertyMap) table.children.get(i);
            if (item.row >= 0 && item.column >= 0)
                if (item.row < rowHeights.length && item.column < colWidths.length)
                    cells[item.row][item.column] = (TableCell) item;
        }

        // Each empty position gets a blank TableCell with a black color, so it is written with
        // default borders instead of leaving a hole in the row.
        for (int i = 0; i < rowHeights.length; i++) {
            for (int j = 0; j < colWidths.length; j++) {
                if (cells[i][j] == null) {
                    cells[i][j] = new TableCell(table.document);
                    cells[i][j].row = i;
                    cells[i][j].column = j;
                    cells[i][j].color = Color.BLACK;
                }
            }
        }

        // Each cell covered by a span gets parentCell set and its spans reset to 1. For a 2x2 span
        // at (0,0), cells (0,1), (1,0) and (1,1) point to it, and spans reaching past the grid
        // edge are cut off there.
        for (int i = 0; i < rowHeights.length; i++) {
            for (int j = 0; j < colWidths.length; j++) {
                if (cells[i][j].colSpan > 1 || cells[i][j].rowSpan > 1) {
                    for (int k = 0; k < cells[i][j].rowSpan; k++) {
                        for (int l = 0; l < cells[i][j].colSpan; l++) {
                            if ((k + l > 0)
                                    && (i + k < cells.length)
                                    && (j + l < cells[i + k].length)) {
                                cells[i + k][j + l].parentCell = 
                                    cells[i][j];
                                cells[i + k][j + l].colSpan = 1;
                                cells[i + k][j + l].rowSpan = 1;
                            }
                        }
                    }
                }
            }
        }

        // Rows marked as headers repeat when the table options contain "header" and the row index
        // is below headerRows.
        for (int i = 0; i < rowHeights.length; i++) {
            Element row = tbl.addElement("w:tr"); //$NON-NLS-1$
            Element rowProps = row.addElement("w:trPr"); //$NON-NLS-1$

            if (table.options.indexOf("header") >= 0 //$NON-NLS-1$
                    && i < table.headerRows) {
                rowProps.addElement("w:tblHeader"); //$NON-NLS-1$
            }

            // Each row height is written as a scaled w:trHeight.
            rowProps.addElement("w:trHeight").addAttribute("w:val", String.valueOf( //$NON-NLS-1$ //$NON-NLS-2$
                    rowHeights[i] * twipsPerPoint));

            for (int j = 0; j < colWidths.length; j++) {
                if (cells[i][j] == null)
                    continue;

                // syncInner runs for each cell, including covered cells that are skipped right
                // after.
                PropertyMap content = cells[i][j].syncInner();

                // A covered cell is written only if it lies in its parent's column: in the 2x2
                // example, (1,0) is written as a vertical-merge continuation, while (0,1) and
                // (1,1) fall under the gridSpan and are skipped.
                if (cells[i][j].parentCell != null) {
                    if (cells[i][j].column != cells[i][j].parentCell.column)
                        continue;
                }

                // The cell's box is given the bounds computed from the grid before its borders,
                // width and content are written.
                Rectangle rect = table.getCellBounds(rowHeights,
                        colWidths, cells, i, j);

                content.left = rect.x;
                content.top = rect.y;
                content.width = rect.width;
                content.height = rect.height;

                Element tc = row.addElement("w:tc"); //$NON-NLS-1$
                Element tcPr = tc.addElement("w:tcPr"); //$NON-NLS-1$

                // Top alignment is the default, so only center and bottom are written.
                if (content.verticalAlign.equals("center") //$NON-NLS-1$
                        || content.verticalAlign.equals("bottom")) { //$NON-NLS-1$
                    tcPr.addElement("w:vAlign").addAttribute("w:val", //$NON-NLS-1$ //$NON-NLS-2$
                            content.verticalAlign);
                }

                // A continuation cell gets a bare w:vMerge and repeats its parent's gridSpan, so
                // the merged area stays as wide on every row it covers.
                if (cells[i][j].parentCell != null) {
                    tcPr.addElement("w:vMerge"); //$NON-NLS-1$

                    if (cells[i][j].parentCell.colSpan > 1) {
                        tcPr.addElement("w:gridSpan").addAttribute("w:val", //$NON-NLS-1$ //$NON-NLS-2$
                                String.valueOf(cells[i][j].parentCell.colSpan));
                    }
                } else {
                    // The cell that starts a span gets vMerge "restart" for a row span and
                    // gridSpan for a column span.
                    if (content.rowSpan > 1) {
                        tcPr.addElement("w:vMerge").addAttribute("w:val", //$NON-NLS-1$ //$NON-NLS-2$
                                "restart"); //$NON-NLS-1$
                    }

                    if (content.colSpan > 1) {
                        tcPr.addElement("w:gridSpan").addAttribute("w:val", //$NON-NLS-1$ //$NON-NLS-2$
                                String.valueOf(content.colSpan));
                    }
                }

                if (content.fillColor != null) {
                    Element shd = tcPr.addElement("w:shd"); //$NON-NLS-1$
                    shd.addAttribute("w:val", "clear"); //$NON-NLS-1$ //$NON-NLS-2$
                    shd.addAttribute("w:fill", com.hg.util.TextFormat.toColorString( //$NON-NLS-1$
                            content.fillColor, false).substring(1));
                }

                // Borders are written only when the cell has a color. Each '1' in the line string
                // turns on the side at that position; "1010" draws left and right, and an empty
                // string becomes "11110000", the four outer sides.
                if (content.color != null) {
                    Element tcBorders = tcPr
                            .addElement("w:tcBorders"); //$NON-NLS-1$

                    String borderColor = com.hg.util.TextFormat.toColorString(
                            content.color, false).substring(1);
                    String borders = content.line;

                    if (borders != null && borders.length() == 0)
                        borders = "11110000"; //$NON-NLS-1$

                    String[] borderNames = {"left", "top", "right", "bottom", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                            "tl2br", "tr2bl"}; //$NON-NLS-1$ //$NON-NLS-2$

                    // Characters past the sixth name are ignored, and any character other than '1'
                    // skips that side.
                    for (int k = 0; k < borders.length(); k++) {
                        if (k >= borderNames.length)
                            break;

                        if (borders.charAt(k) != '1')
                            continue;

                        Element eBorder = tcBorders
                                .addElement(new StringBuffer( //$NON-NLS-1$
                                        "w:").append(borderNames[k]) //$NON-NLS-1$
                                        .toString());
                        eBorder.addAttribute("w:val", "single"); //$NON-NLS-1$ //$NON-NLS-2$
                        eBorder.addAttribute("w:color", //$NON-NLS-1$
                                borderColor);
                        // The border size is borderWidth times 5 in eighths of a point, a whole
                        // number: 1 becomes "5".
                        eBorder.addAttribute("w:sz", String //$NON-NLS-1$
                                .valueOf(Math.round(content.strokeWidth * 5.)));
                    }
                }

                // Cell width is the span-wide width from getCellBounds, scaled; a cell 100 wide
                // becomes "1500".
                Element tcW = tcPr.addElement("w:tcW"); //$NON-NLS-1$
                tcW.addAttribute("w:w", String.valueOf(content //$NON-NLS-1$
                        .width
                        * twipsPerPoint));
                tcW.addAttribute("w:type", "dxa"); //$NON-NLS-1$ //$NON-NLS-2$

                // Image-like content is wrapped in a one-child Block, so it is written inline as a
                // picture inside a paragraph of the cell.
                if (content instanceof ImageBox
                        || content instanceof EllipseShape
                        || content instanceof ChartBox
                        || content instanceof BarcodeElement
                        || content instanceof GroupShape
                        || content.fillImage.length() > 0) {
                    Block wrapper = new Block(content.document);
                    wrapper.children.add(content);

                    // The color is cleared while the content is written and restored in finally,
                    // even on failure; the cell border is already in w:tcBorders at this point.
                    Color savedColor = content.color;
                    content.color = null;

                    try {
                        writeParagraph(tc, wrapper, false);
                    } finally {
                        content.color = savedColor;
                    }
                } else {
                    // Text content is written as its body paragraphs, then any floating boxes with
                    // a null block, so those boxes are absolutely positioned.
                    ArrayList blocks = content.getBody();
                    for (int k = 0; k < blocks.size(); k++)
                        writeParagraph(tc, (Block) blocks.get(k), false);

                    if (blocks.size() == 0) {
                        // an empty cell still gets a paragraph with an empty run
                        Block emptyBlock = new Block(content.document);
                        emptyBlock.children.add(new TextRun(content.document));
                        writeParagraph(tc, emptyBlock, false);
                    }

                    // Nested floats are written after the cell's paragraphs, directly into the
                    // w:tc.
                    ArrayList nested = content.getFloats();
                    for (int k = 0; k < nested.size(); k++) {
                        writeDrawingObject(tc, (PropertyMap) nested
                                .get(k), false, null);
                    }
                }
            }
        }
    }

    /**
     * Renders the box to an image with PropertyMap.toImage and registers it. With no anchoring
     * block it becomes an absolutely positioned VML rect filled with the image. Inside a block it
     * becomes an inline DrawingML picture sized from the image's pixel size.
     */
    public void writePicture(Element container, PropertyMap shape, Block block, int offsetX, int offsetY) {
        BufferedImage image = PropertyMap.toImage(shape);
        String imageId = addImageRel(image);

        // Position comes from the box bounds plus the offsets, but width and height come from the
        // rendered image rather than the box.
        if (block == null) {
            Rectangle rectangle = shape.getBounds();

            StringBuffer style = new StringBuffer();

            style.append("position:absolute;") //$NON-NLS-1$
                    .append("left:").append(rectangle.x + offsetX) //$NON-NLS-1$
                    .append(";") //$NON-NLS-1$
                    .append("top:").append(rectangle.y + offsetY) //$NON-NLS-1$
                    .append(";"); //$NON-NLS-1$

            style.append("width:").append(image.getWidth()).append(";") //$NON-NLS-1$ //$NON-NLS-2$
                    .append("height:").append(image.getHeight()).append( //$NON-NLS-1$
                            ";"); //$NON-NLS-1$

            Element rect = ((Element) container.addElement("w:r") //$NON-NLS-1$
                    .addElement("w:pict") //$NON-NLS-1$
                    .addElement("v:rect")); //$NON-NLS-1$

            rect.addAttribute("style", style.toString()); //$NON-NLS-1$

            // The rect has no outline and no fill color, so only the tiled image shows.
            rect.addAttribute("stroked", "f"); //$NON-NLS-1$ //$NON-NLS-2$
            rect.addAttribute("fillcolor", "none"); //$NON-NLS-1$ //$NON-NLS-2$

            Element o3 = rect.addElement("v:fill"); //$NON-NLS-1$
            o3.addAttribute("r:id", imageId); //$NON-NLS-1$
            o3.addAttribute("rotate", "t"); //$NON-NLS-1$ //$NON-NLS-2$
            o3.addAttribute("type", "tile"); //$NON-NLS-1$ //$NON-NLS-2$
        } else {
            // w:noProof in the run properties is the only run formatting an inline picture gets.
            Element run = container.addElement("w:r"); //$NON-NLS-1$
            run.addElement("w:rPr") //$NON-NLS-1$
                    .addElement("w:noProof"); //$NON-NLS-1$

            Element drawing = run.addElement("w:drawing"); //$NON-NLS-1$
            drawing.addNamespace("wp", //$NON-NLS-1$
                    "http://schemas.openxmlformats.org/drawingml/2006/" //$NON-NLS-1$
                            + "wordprocessingDrawing"); //$NON-NLS-1$

            Element inline = drawing.addElement("wp:inline"); //$NON-NLS-1$
            inline.addAttribute("distT", "0"); //$NON-NLS-1$ //$NON-NLS-2$
            inline.addAttribute("distB", "0"); //$NON-NLS-1$ //$NON-NLS-2$
            inline.addAttribute("distL", "0"); //$NON-NLS-1$ //$NON-NLS-2$
            inline.addAttribute("distR", "0"); //$NON-NLS-1$ //$NON-NLS-2$

            // wp:extent and a:ext both use the image's pixel size times 10000 and must agree; the
            // same factor is used in both places.
            Element extent = inline.addElement("wp:extent"); //$NON-NLS-1$
            extent.addAttribute("cx",        //$NON-NLS-1$
                    String.valueOf(image.getWidth() * 10000));
            extent.addAttribute("cy", //$NON-NLS-1$
                    String.valueOf(image.getHeight() * 10000));

            Element effectExtent = inline.addElement("wp:effectExtent"); //$NON-NLS-1$
            effectExtent.addAttribute("l", "19050"); //$NON-NLS-1$ //$NON-NLS-2$
            effectExtent.addAttribute("t", "0"); //$NON-NLS-1$ //$NON-NLS-2$
            effectExtent.addAttribute("r", "2216"); //$NON-NLS-1$ //$NON-NLS-2$
            effectExtent.addAttribute("b", "0"); //$NON-NLS-1$ //$NON-NLS-2$

            // Each inline picture takes a new docPr id from the shared counter, and its name is
            // the relationship id plus ".png".
            Element docPr = inline.addElement("wp:docPr"); //$NON-NLS-1$
            docPr.addAttribute("id", nextDocPrId()); //$NON-NLS-1$
            docPr.addAttribute("name", new StringBuffer(imageId) //$NON-NLS-1$
                    .append(".png").toString()); //$NON-NLS-1$

            inline.addElement("wp:cNvGraphicFramePr") //$NON-NLS-1$
                    .addElement("a:graphicFrameLocks", "http://schemas." //$NON-NLS-1$ //$NON-NLS-2$
                            + "openxmlformats.org/drawingml/2006/main") //$NON-NLS-1$
                    .addAttribute("noChangeAspect", "1"); //$NON-NLS-1$ //$NON-NLS-2$

            Element graphic = inline.addElement("a:graphic", //$NON-NLS-1$
                    "http://schemas.openxmlformats.org/drawingml/2006/main") //$NON-NLS-1$
                    .addElement("a:graphicData"); //$NON-NLS-1$

            graphic.addAttribute("uri", "http://schemas.openxmlformats.org/" //$NON-NLS-1$ //$NON-NLS-2$
                    + "drawingml/2006/picture"); //$NON-NLS-1$

            Element pic = graphic.addElement("pic:pic", //$NON-NLS-1$
                    "http://schemas.openxmlformats.org/drawingml/2006/picture"); //$NON-NLS-1$

            Element nvPicPr = pic.addElement("pic:nvPicPr"); //$NON-NLS-1$
            Element cNvPr = nvPicPr.addElement("pic:cNvPr"); //$NON-NLS-1$
            cNvPr.addAttribute("id", "1"); //$NON-NLS-1$ //$NON-NLS-2$
            cNvPr.addAttribute("name", new StringBuffer(imageId) //$NON-NLS-1$
                    .append(".png").toString()); //$NON-NLS-1$

            nvPicPr.addElement("pic:cNvPicPr"); //$NON-NLS-1$

            // The blip points to the image relationship by id, and the stretch fill scales it to
            // the frame.
            Element blipFill = pic.addElement("pic:blipFill"); //$NON-NLS-1$
            Element blip = blipFill.addElement("a:blip"); //$NON-NLS-1$
            blip.addAttribute("r:embed", imageId); //$NON-NLS-1$
            blip.addAttribute("cstate", "print"); //$NON-NLS-1$ //$NON-NLS-2$

            Element stretch = blipFill.addElement("a:stretch"); //$NON-NLS-1$
            stretch.addElement("a:fillRect"); //$NON-NLS-1$

            Element spPr = pic.addElement("pic:spPr"); //$NON-NLS-1$
            Element xfrm = spPr.addElement("a:xfrm"); //$NON-NLS-1$
            Element off = xfrm.addElement("a:off"); //$NON-NLS-1$
            off.addAttribute("x", "0"); //$NON-NLS-1$ //$NON-NLS-2$
            off.addAttribute("y", "0"); //$NON-NLS-1$ //$NON-NLS-2$
            Element ext = xfrm.addElement("a:ext"); //$NON-NLS-1$
            ext.addAttribute("cx", //$NON-NLS-1$
                    String.valueOf(image.getWidth() * 10000));
            ext.addAttribute("cy", //$NON-NLS-1$
                    String.valueOf(image.getHeight() * 10000));

            Element prstGeom = spPr.addElement("a:prstGeom");
            prstGeom.addAttribute("prst", "rect");
            prstGeom.addElement("a:avLst");
        }
    }

    /**
     * Returns "xId0", "xId1" and so on, incrementing the shared counter on every call.
     */
    public String nextRelId() {
        return new StringBuffer("xId").append(relIdCounter++).toString(); //$NON-NLS-1$
    }

    /**
     * Adds an external hyperlink relationship with the target stored as given and returns its new
     * id.
     */
    public String addHyperlinkRel(String target) {
        Element rootElement = document.getRootElement();
        String relId = nextRelId();
        Element rel = rootElement.addElement("Relationship"); //$NON-NLS-1$
        rel.addAttribute("Id", relId); //$NON-NLS-1$
        rel.addAttribute("Type", "http://schemas.openxmlformats.org/" //$NON-NLS-1$ //$NON-NLS-2$
                + "officeDocument/2006/relationships/hyperlink"); //$NON-NLS-1$
        rel.addAttribute("Target", target); //$NON-NLS-1$
        rel.addAttribute("TargetMode", "External"); //$NON-NLS-1$ //$NON-NLS-2$
        return relId;
    }

    /**
     * Adds a chart relationship with no TargetMode, so the target is a part inside the package.
     */
    public String addChartRel(String target) {
        String relId = nextRelId();
        Element rel = document.getRootElement().addElement("Relationship"); //$NON-NLS-1$
        rel.addAttribute("Id", relId); //$NON-NLS-1$
        rel.addAttribute("Type", "http://schemas.openxmlformats.org/" //$NON-NLS-1$ //$NON-NLS-2$
                + "officeDocument/2006/relationships/chart"); //$NON-NLS-1$
        rel.addAttribute("Target", target); //$NON-NLS-1$
        return relId;
    }

    /**
     * Adds four relationships, for data, layout, quickStyle and colors, with targets such as
     * "diagrams/data3.xml" for index 3. Each new id is written into the owner's dm, lo, qs and cs
     * attributes in that order, so owner must already carry all four.
     */
    public void addDiagramRels(Element owner, int index) {
        String[] attrNames = "dm,lo,qs,cs".split(","); //$NON-NLS-1$ //$NON-NLS-2$
        String[] partNames = "data,layout,quickStyle,colors".split(","); //$NON-NLS-1$ //$NON-NLS-2$
        String[] relTypes = {"http://schemas.openxmlformats.org/officeDocument/" //$NON-NLS-1$
                + "2006/relationships/diagramData", //$NON-NLS-1$
                "http://schemas.openxmlformats.org/officeDocument/" //$NON-NLS-1$
                + "2006/relationships/diagramLayout", //$NON-NLS-1$
                "http://schemas.openxmlformats.org/officeDocument/" //$NON-NLS-1$
                + "2006/relationships/diagramQuickStyle", //$NON-NLS-1$
                "http://schemas.openxmlformats.org/officeDocument/" //$NON-NLS-1$
                + "2006/relationships/diagramColors"}; //$NON-NLS-1$

        Element rootElement = document.getRootElement();
        int k;

        for (k = 0; k < attrNames.length; k++) {
            String relId = nextRelId();

            Element rel = rootElement.addElement("Relationship"); //$NON-NLS-1$
            rel.addAttribute("Id", relId); //$NON-NLS-1$
            rel.addAttribute("Type", relTypes[k]); //$NON-NLS-1$
            rel.addAttribute("Target", new StringBuffer("diagrams/") //$NON-NLS-1$ //$NON-NLS-2$
                    .append(partNames[k]).append(index).append(".xml") //$NON-NLS-1$
                    .toString());

            owner.attribute(attrNames[k]).setText(relId);
        }
    }

    /**
     * Wraps the image in an ImagePart and looks for an equal one already listed, so equal images
     * share one relationship and media file.
     */
    public String addImageRel(BufferedImage image) {
        com.hg.swing.ImagePart imagePart = new com.hg.swing.ImagePart(image);

        // List.indexOf compares with ImagePart.equals, so what counts as a duplicate depends on
        // that method.
        int indexOf = images.indexOf(imagePart);
        if (indexOf >= 0)
            return ((com.hg.swing.ImagePart) images.get(indexOf)).getId();
        
        // Only a new image takes an id and a Relationship whose target is "media/" plus the part's
        // file name.
        imagePart.setId(nextRelId());
        images.add(imagePart);

        Element rootElement = document.getRootElement();
        Element rel = rootElement.addElement("Relationship"); //$NON-NLS-1$
        rel.addAttribute("Id", imagePart.getId()); //$NON-NLS-1$
        rel.addAttribute("Type", "http://schemas.openxmlformats.org/officeDocument" //$NON-NLS-1$ //$NON-NLS-2$
                + "/2006/relationships/image"); //$NON-NLS-1$
        rel.addAttribute("Target", new StringBuffer("media/").append( //$NON-NLS-1$ 
                imagePart.getFileName()).toString());
        
        return imagePart.getId();
    }
    
    /**
     * The embedding is stored under its id, and its target file is named from the id and the
     * package extension, such as "embeddings/xId5.xlsx" when the extension is xlsx.
     */
    public String addEmbeddingRel(EmbeddedPackage pkg) {
        String relId = nextRelId();

        embeddings.put(relId, pkg);

        Element rel = document.getRootElement().addElement("Relationship"); //$NON-NLS-1$
        rel.addAttribute("Id", relId); //$NON-NLS-1$
        rel.addAttribute("Type", "http://schemas.openxmlformats.org/officeDocument" //$NON-NLS-1$ //$NON-NLS-2$
                + "/2006/relationships/package"); //$NON-NLS-1$
        rel.addAttribute("Target", new StringBuffer("embeddings/") //$NON-NLS-1$
                .append(relId).append(".").append(pkg.getExtension()).toString()); //$NON-NLS-1$

        return relId;
    }

    /**
     * Writes one run into the paragraph, wrapped in w:hyperlink when the run has an href. Text
     * before the first newline stays in this run. Each later line becomes its own paragraph,
     * written from a clone of the block with a clone of the run that carries that line.
     */
    private void writeTextRun(Element container, Block block, boolean inShape, Element paragraph, TextRun run) {
        String text = run.getText();
        
        String[] lines = null;
        
        // String.split drops trailing empty strings, so "a\n" yields one line and adds no
        // paragraph, and "\n" yields none, leaving the run empty.
        if (text.indexOf("\n") >= 0) { //$NON-NLS-1$
            lines = text.split("\n"); //$NON-NLS-1$
            
            if (lines.length > 0)
                text = lines[0];
            else
                text = ""; //$NON-NLS-1$
        }
        
        Element runEl = null;
        // The hyperlink relationship is added for each run with an href, even when several runs
        // share a target.
        if (run.href.length() > 0) {
            Element newElement = paragraph.addElement("w:hyperlink"); //$NON-NLS-1$
            newElement.addAttribute("r:id", addHyperlinkRel(run.href)); //$NON-NLS-1$
            if (run.tooltip.length() > 0)
                newElement.addAttribute("w:tooltip", run.tooltip); //$NON-NLS-1$
            runEl = newElement.addElement("w:r"); //$NON-NLS-1$
        } else {
            runEl = paragraph.addElement("w:r"); //$NON-NLS-1$
        }

        Element rPr = runEl.addElement("w:rPr"); //$NON-NLS-1$
        Element rFonts = rPr.addElement("w:rFonts"); //$NON-NLS-1$

        // This one font name gets "Times New Roman" for ASCII text; every other name passes
        // through XFont.toWinName. The east-Asian slot always takes the mapped original.
        if (run.fontName.equals("\u5b8b\u4f53")) {
            rFonts.addAttribute("w:ascii", "Times New Roman");
        } else {
            rFonts.addAttribute("w:ascii", XFont.toWinName(run.fontName));
        }
        rFonts.addAttribute("w:eastAsia", XFont.toWinName(run.fontName)); //$NON-NLS-1$
        rFonts.addAttribute("w:hint", "eastAsia"); //$NON-NLS-1$ //$NON-NLS-2$

		Element sz = rPr.addElement("w:sz"); //$NON-NLS-1$
		// Sizes are in half-points from fontSize * 1.5: 12 gives "24", while 8 gives 12, which the
		// check bumps to 13 for w:sz only.
		int word_sz = (int)Math.round(run.fontSize * 1.5); //$NON-NLS-1$
		// these half-point sizes are bumped by one
		if (word_sz == 51 || word_sz == 27 || word_sz == 12 || word_sz == 9) {
			word_sz++;
		}
        sz.addAttribute("w:val", String.valueOf(word_sz)); //$NON-NLS-1$
        // w:szCs is recomputed without the bump, so it can differ from w:sz by one.
        rPr.addElement("w:szCs") //$NON-NLS-1$
                .addAttribute("w:val", String.valueOf( //$NON-NLS-1$
                        (int) Math.round(run.fontSize * 1.5))); //$NON-NLS-1$

        // Letter spacing is scaled by 7.5 and truncated, so 2 gives "15" and 0.1 gives "0".
        if (run.letterSpacing != 0)
            rPr.addElement("w:spacing").addAttribute("w:val", //$NON-NLS-1$ //$NON-NLS-2$
                    String.valueOf((int) (run.letterSpacing * 7.5)));

        if (run.bold)
            rPr.addElement("w:b"); //$NON-NLS-1$

        if (run.italic)
            rPr.addElement("w:i"); //$NON-NLS-1$

        if (run.underline > 0) {
            Element underline = rPr.addElement("w:u"); //$NON-NLS-1$
            // underline 1 to 8 picks the matching style; 9 or more is written as "double".
            underline.addAttribute("w:val", //$NON-NLS-1$
                    underlineStyles[run.underline > 8 ? 1 : run.underline - 1]);

            if (run.underlineColor != null) {
                underline.addAttribute("w:color", //$NON-NLS-1$
                        com.hg.util.TextFormat.toColorString(run.underlineColor, false).substring(
                                1));
            }
        }

        if (run.shadow)
            rPr.addElement("w:shadow"); //$NON-NLS-1$

        if (run.strike)
            rPr.addElement("w:strike"); //$NON-NLS-1$

        if (run.stress)
            rPr.addElement("w:em") //$NON-NLS-1$
                    .addAttribute("w:val", "dot"); //$NON-NLS-1$ //$NON-NLS-2$

        if (run.background != null) {
            rPr.addElement("w:shd").addAttribute("w:fill", //$NON-NLS-1$ //$NON-NLS-2$
                    com.hg.util.TextFormat.toColorString(run.background, false).substring(1));
        }

        if (run.color != null) {
            rPr.addElement("w:color").addAttribute("w:val", //$NON-NLS-1$ //$NON-NLS-2$
                    com.hg.util.TextFormat.toColorString(run.color, false).substring(1));
        }

        // Only the first line goes into this run; an empty first line adds no w:t.
        writeText(runEl, text);
        
        if (lines != null) {
            int lineIndex = 0;
            // Only the last split paragraph inherits the original page break, so for "a\nb\nc" the
            // break follows "c", not "a" or "b".
            for (int lineNo = 1; lineNo < lines.length; lineNo++) {
                boolean pageBreak = block.pageBreak;
                
                Block copy = (Block) block.clone();
                
                TextRun lineRun = (TextRun) run.clone();
                lineRun.text = lines[lineNo];
                copy.children.add(lineRun);
                
                copy.pageBreak = lineNo == lines.length-1 ? pageBreak : false;

                writeParagraph(container, copy, inShape);
            }

            // Clears the flag so the calling writeParagraph does not also break after the first
            // line; that method restores the value afterwards.
            block.pageBreak = false;
        }
    }

    /**
     * Empty text writes nothing. xml:space="preserve" keeps leading and trailing spaces in the
     * w:t.
     */
    private void writeText(Element container, String text) {
        if (text.length() > 0) {
            Element t = container.addElement("w:t"); //$NON-NLS-1$
            t.addAttribute("xml:space", "preserve"); //$NON-NLS-1$ //$NON-NLS-2$
            t.setText(text);
        }
    }

    /**
     * Returns the live list of ImageParts in the order they were first added, one per distinct
     * image.
     */
    public List getImages() {
        return images;
    }

    /**
     * Must be called before any relationship is added, because every add...Rel method appends to
     * this document's root.
     */
    public void setDocument(Document document) {
        this.document = document;
    }
    
    public Document getDocument() {
        return document;
    }
    
    /**
     * Ids go up from 10000 in call order.
     */
    public String nextDocPrId() {
        return String.valueOf(docPrIdCounter++);
    }

    /**
     * Uses the same property rules as writeTextRun but writes rPr and the text straight into the
     * given container. It adds no hyperlink and does not split at newlines, so a multi-line string
     * becomes one w:t.
     */
    public void writeRunProperties(Element container, TextRun run) {
        String text = run.getText();
        
        Element rPr = container.addElement("w:rPr"); //$NON-NLS-1$
        Element rFonts = rPr.addElement("w:rFonts"); //$NON-NLS-1$

        if (run.fontName.equals("\u5b8b\u4f53")) {
            rFonts.addAttribute("w:ascii", "Times New Roman");
        } else {
            rFonts.addAttribute("w:ascii", XFont.toWinName(run.fontName));
        }
        rFonts.addAttribute("w:eastAsia", XFont.toWinName(run.fontName)); //$NON-NLS-1$
        rFonts.addAttribute("w:hint", "eastAsia"); //$NON-NLS-1$ //$NON-NLS-2$

		Element sz = rPr.addElement("w:sz"); //$NON-NLS-1$
		int word_sz = (int)Math.round(run.fontSize * 1.5); 
		// these half-point sizes are bumped by one
		if (word_sz == 51 || word_sz == 27 || word_sz == 12 || word_sz == 9) {
			word_sz++;
		}
        sz.addAttribute("w:val", String.valueOf(word_sz)); //$NON-NLS-1$
        
        rPr.addElement("w:szCs") //$NON-NLS-1$
                .addAttribute("w:val", String.valueOf( //$NON-NLS-1$
                        (int) Math.round(run.fontSize * 1.5))); //$NON-NLS-1$

        if (run.letterSpacing != 0)
            rPr.addElement("w:spacing").addAttribute("w:val", //$NON-NLS-1$ //$NON-NLS-2$
                    String.valueOf((int) (run.letterSpacing * 7.5)));

        if (run.bold)
            rPr.addElement("w:b"); //$NON-NLS-1$

        if (run.italic)
            rPr.addElement("w:i"); //$NON-NLS-1$

        if (run.underline > 0) {
            Element underline = rPr.addElement("w:u"); //$NON-NLS-1$
            underline.addAttribute("w:val", //$NON-NLS-1$
                    underlineStyles[run.underline > 8 ? 1 : run.underline - 1]);

            if (run.underlineColor != null) {
                underline.addAttribute("w:color", //$NON-NLS-1$
                        com.hg.util.TextFormat.toColorString(run.underlineColor, false).substring(
                                1));
            }
        }

        if (run.shadow)
            rPr.addElement("w:shadow"); //$NON-NLS-1$

        if (run.strike)
            rPr.addElement("w:strike"); //$NON-NLS-1$

        if (run.stress)
            rPr.addElement("w:em") //$NON-NLS-1$
                    .addAttribute("w:val", "dot"); //$NON-NLS-1$ //$NON-NLS-2$

        if (run.background != null) {
            rPr.addElement("w:shd").addAttribute("w:fill", //$NON-NLS-1$ //$NON-NLS-2$
                    com.hg.util.TextFormat.toColorString(run.background, false).substring(1));
        }

        if (run.color != null) {
            rPr.addElement("w:color").addAttribute("w:val", //$NON-NLS-1$ //$NON-NLS-2$
                    com.hg.util.TextFormat.toColorString(run.color, false).substring(1));
        }
        
        writeText(container, text);
    }

    public String addChunkRel(com.hg.util.ChunkFile chunk) {
        String relId = nextRelId();
        
        // Keyed by id plus chunk name, matching the part name at the end of the relationship
        // target.
        chunks.put(new StringBuffer(relId).append(chunk.getName()).toString(), chunk);
        
        Element rel = document.getRootElement().addElement("Relationship");
        rel.addAttribute("Id", relId);
        rel.addAttribute("Type", "http://schemas.openxmlformats.org/officeDocument"
                + "/2006/relationships/aFChunk");
        // The target goes up one folder into "part/", for example "../part/xId7" followed by the
        // chunk's name.
        rel.addAttribute("Target", new StringBuffer("../part/").append(relId)
                .append(chunk.getName()).toString());
        return relId;
    }
    
    /**
     * Returns the live map of chunks keyed by id plus name, as filled by addChunkRel.
     */
    public Map getChunks() {
        return chunks;
    }

    /**
     * Returns the live map from relationship id to embedded package, as filled by addEmbeddingRel.
     */
    public Map getEmbeddings() {
        return embeddings;
    }

}
