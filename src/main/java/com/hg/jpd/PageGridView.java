/*
 * Shows every page of a document as a grid of equal cells, each the page size times scale, inside
 * a scroll pane this component creates for itself. getPreferredSize works out columns, rows and
 * the centering offsetX. paintComponent, getPageLocation and getPageCoordsAt all rely on those
 * values, so a layout pass must follow any change of scale or viewport before locations mean
 * anything. updateScale derives scale from viewMode, while setScale applies a value and scrolls
 * back to the page that was at the top left. Mouse positions are mapped to page coordinates to
 * highlight links, follow them through the controller's viewer and set tooltips; navigation clamps
 * a 1-based page number, writes it to pageNumberField and scrolls there.
 */
package com.hg.jpd;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.UIManager;

public class PageGridView extends JComponent {

    /**
     * MARGIN is both the border round the grid and the gap between cells, so one cell plus one
     * MARGIN forms the grid stride.
     */
    public static final int MARGIN = 10, SPACING = 10;
    public JScrollPane scrollPane;
    protected ClassicView controller;
    private JLabel tooltipLabel;
    protected JpdDocument document;
    /**
     * Written by getPreferredSize and read by painting and coordinate mapping; columns starts at 1
     * so mapping before the first layout does not divide by zero.
     */
    private int columns = 1, rows = 0, offsetX = 0;
    public boolean showLabels = false;
    public static final int MODE_NONE = 0, MODE_PERCENT = 1, MODE_FIT_WIDTH = 2, MODE_FIT_PAGE = 3;
    public int viewMode = MODE_FIT_WIDTH;
    public double scale = 1;
    public int percentScale = 100;
    public JPopupMenu popupMenu;
    public JTextField pageNumberField;
    /**
     * While the mouse is over a link: {Integer page index, the link item array from getLinkAt},
     * whose element 1 is the link's Shape; null otherwise.
     */
    private Object[] selectedItem;

    public PageGridView(ClassicView controller_) {
        controller = controller_;
        scrollPane = new JScrollPane(this);
        scrollPane.getVerticalScrollBar().setUnitIncrement(20);
        scrollPane.setMinimumSize(new Dimension(0, 0));
        
        tooltipLabel = new JLabel();
        tooltipLabel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        tooltipLabel.setOpaque(true);
        // The label starts hidden and only becomes a child in setDocument, after removeAll.
        tooltipLabel.setBackground(new Color(0xff, 0xff, 0xc0));
        tooltipLabel.setVisible(false);
    }
    
    public int[] getTopLeftPage() {
        return getPageCoordsAt(getVisibleRect().getLocation());
    }
    
    public void setScale(double scale_) {
        // Captures the page and in-page position at the top left before the scale changes, so
        // after relayout the view returns to the same spot on the page rather than the same pixel
        // offset.
        int[] displayedPagePos = getTopLeftPage();
        scale = scale_;
        tooltipLabel.setVisible(false);
        // The label font follows the scale from a 12 pt base: scale 1.5 gives 18 pt.
        tooltipLabel.setFont(new Font(tooltipLabel.getFont().getName(), Font.PLAIN, (int)(12 * scale)));
        refresh();
        scrollToPage(displayedPagePos);
    }

    public Dimension getPreferredSize() {
        if (document == null) {
            return new Dimension(0, 0);
        }
        
        // Usable width is the viewport less 10 px on each side. With inWidth 1000 and a 300 px
        // cell the stride is 310, so 3 columns fit; offsetX holds that count briefly before
        // becoming the left offset.
        double inWidth = getViewportWidth() - 10 * 2;
        if (inWidth > getScaledCellWidth() + MARGIN) {
            offsetX = (int)(inWidth / (double)(getScaledCellWidth() + MARGIN));
            columns = offsetX;
            if (document.pageCount == 1) {
                // A lone page is centered on its own width with no trailing gap: (1000 - 300) / 2
                // gives 350.
                offsetX = (int)((inWidth - getScaledCellWidth()) / 2);
                if (offsetX < 0) {
                    offsetX = 0;
                }
            } else {
                // Centers the grid in the leftover width: 1000 / 310 is about 3.226, the fraction
                // 0.226 of a stride is 70 px, so offsetX is 35.
                offsetX = (int)((double)((getScaledCellWidth() + MARGIN) * (inWidth / (double)(getScaledCellWidth() + MARGIN) - offsetX)) / 2);
            }
        } else {
            // When not even one stride fits, the grid falls back to one left-aligned column.
            offsetX = 0;
            columns = 1;
        }
        if (columns <= 0) {
            columns = 1;
        }
        // Rounds up so a partial last row still counts: 7 pages in 3 columns give 3 rows.
        rows = (int)Math.ceil(document.pageCount / (double)columns);
        // Items of each page are moved to their cell's origin on every size query, but only when
        // labels are off and the document reports data.
        if (!showLabels && document.hasData) {
            for (int i = 0; i < document.pageCount; i++) {
                ArrayList items = document.getItems(i, true);
                if (items != null) {
                    for (int j = 0; j < items.size(); j++) {
                        ((Item)items.get(j)).setLocation(this, offsetX + MARGIN + (i % columns) * (getScaledCellWidth() + MARGIN), MARGIN + (i / columns) * (getScaledCellHeight() + MARGIN), scale);
                    }
                }
            }
        }
        // Width and height are one MARGIN plus one stride per column or row: 3 columns of 300 px
        // give 940.
        return new Dimension(MARGIN + columns * (getScaledCellWidth() + MARGIN), MARGIN + rows * (getScaledCellHeight() + MARGIN));
    }

    protected void paintComponent(Graphics g) {
        Rectangle viewRect = scrollPane.getViewport().getViewRect();
        Graphics2D g2 = (Graphics2D)g.create(0, 0, getWidth(), getHeight());
        g2.setColor(UIManager.getColor("Label.background"));
        g2.fill(viewRect);
        if (showLabels) {
            g2.setFont(new Font("", Font.PLAIN, 18));
        }
        JpdDocument.applyDefaultHints(g2);
        if (viewMode == MODE_PERCENT) {
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
        }
        if (pageNumberField != null) {
            // Shows the first page of the topmost visible row, 1-based. With viewRect.y 1000, a
            // row stride of 410 and 3 columns, that is 2 * 3 + 1 = 7. A page still in view, such
            // as the one next page went to, is kept.
            Point fieldPage = getPageLocation(new int[]{getPageNumberFieldValue() - 1, 0, 0});
            if (!viewRect.intersects(fieldPage.x, fieldPage.y, getScaledCellWidth(), getScaledCellHeight())) {
                pageNumberField.setText(String.valueOf(viewRect.y / (getScaledCellHeight() + MARGIN) * columns + 1));
            }
        }
        Color otherMarkColor = g2.getColor();
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                if (viewRect.intersects(offsetX + MARGIN + col * (getScaledCellWidth() + MARGIN), MARGIN + row * (getScaledCellHeight() + MARGIN), getScaledCellWidth(), getScaledCellHeight())) {
                    // The last row can have more cells than remaining pages; those cells stay
                    // blank.
                    if (row * columns + col < document.pageCount) {
                        // A gray copy offset by 4 px is painted first and the white page over it,
                        // leaving a drop shadow on the right and bottom.
                        Rectangle pageRect = new Rectangle(offsetX + MARGIN + col * (getScaledCellWidth() + MARGIN) + 4, MARGIN + row * (getScaledCellHeight() + MARGIN) + 4, getScaledCellWidth(), getScaledCellHeight());
                        g2.setColor(Color.GRAY);
                        g2.fill(pageRect);
                        pageRect.setFrame(pageRect.getX() - 4, pageRect.getY() - 4, pageRect.getWidth(), pageRect.getHeight());
                        g2.setColor(Color.WHITE);
                        g2.fill(pageRect);
                        g2.setColor(otherMarkColor);
                        // Each page paints into a Graphics clipped and translated to its cell and
                        // then scaled, so page content is in unscaled page units from 0,0.
                        Graphics2D g_ = (Graphics2D)g2.create(offsetX + MARGIN + col * (getScaledCellWidth() + MARGIN), MARGIN + row * (getScaledCellHeight() + MARGIN), getScaledCellWidth(), getScaledCellHeight());
                        g_.scale(scale, scale);
                        if (document.getBackground() != null) {
                            g_.drawImage(document.getBackground(), null, 0, 0);
                        }
                        document.getPage(row * columns + col).paint(g_, false);
                        g2.setColor(Color.DARK_GRAY);
                        g2.draw(pageRect);
                        if (showLabels) {
                            g2.setColor(Color.GRAY);
                            g2.drawString(String.valueOf(row * columns + col + 1), pageRect.x + (g.getFont().getSize() / 4), pageRect.y + pageRect.height / 2 + (g.getFont().getSize() / 2));
                        }
                    }
                }
            }
        }
        if (selectedItem != null) {
            // The highlight is placed at the origin of the link's page, with the same scale on
            // both axes.
            Shape shape = (Shape)((Object[])selectedItem[1])[1];
            ViewPanel.drawLinkHighlight(g2, shape, getPageLocation(new int[]{(Integer)selectedItem[0], 0, 0}), scale, scale);
        }
    }

    public void updateScale() {
        if (viewMode == MODE_PERCENT) {
            // In percent mode the page is drawn percentScale pixels wide: percentScale 100 and
            // pageWidth 500 give scale 0.2. MODE_NONE leaves scale as it is.
            scale = percentScale / (double)document.pageWidth;
        } else if (viewMode == MODE_FIT_WIDTH) {
            scale = (getViewportWidth() - 10 * 2) / (double)document.pageWidth;
        } else if (viewMode == MODE_FIT_PAGE) {
            Dimension viewportSize = getViewportSize();
            // Compares aspect ratios to find the limiting side: a 600 by 800 page in a 1000 by 700
            // viewport is relatively taller, so scale is (700 - 10) / 800 = 0.8625.
            if (document.pageWidth / (double)document.pageHeight > viewportSize.width / (double)viewportSize.height) {
                scale = (viewportSize.width - 10) / (double)document.pageWidth;
            } else {
                scale = (viewportSize.height - 10) / (double)document.pageHeight;
            }
        }
    }
    
    private int getViewportWidth() {
        return (int)getViewportSize().getWidth();
    }
    
    private Dimension getViewportSize() {
        // getSize returns a fresh Dimension, so adjusting it below leaves the viewport untouched.
        Dimension vpSize = scrollPane.getViewport().getSize();
        if (!scrollPane.getVerticalScrollBar().isVisible()) {
            vpSize.width -= scrollPane.getVerticalScrollBar().getWidth();
        }
        if (!scrollPane.getHorizontalScrollBar().isVisible()) {
            vpSize.height -= scrollPane.getHorizontalScrollBar().getHeight();
        }
        return vpSize;
    }
    
    private int getScaledCellHeight() {
        return (int)(document.pageHeight * scale);
    }

    private int getScaledCellWidth() {
        return (int)(document.pageWidth * scale);
    }

    public void setDocument(JpdDocument newDocument) {
        document = newDocument;
        // removeAll clears any children, then the hidden tooltip label is added back for the new
        // document.
        removeAll();
        tooltipLabel.setVisible(false);
        add(tooltipLabel);
        refresh();
    }

    public void refresh() {
        // Needs a parent, since getParent is dereferenced directly. Laying out the parent viewport
        // makes it query getPreferredSize again, which recomputes the grid.
        getParent().doLayout();
        scrollPane.updateUI();
    }

    public void scrollToPage(int[] pos) {
        Point locationInPage = getPageLocation(pos);
        // A viewport-sized rectangle starting at the point puts that point at the top left
        // wherever there is room to scroll that far.
        scrollRectToVisible(new Rectangle(locationInPage.x, locationInPage.y, scrollPane.getViewport().getWidth(), scrollPane.getViewport().getHeight()));
    }

    public Point getPageLocation(int[] pos) {
        int pageIdx = pos[0];
        Point pagePoint = new Point();
        // pos is {page index, x, y} with x and y in page units. Page 4 with 3 columns, a 310 by
        // 410 stride and offsetX 35 lands at (355, 420) for in-page (0, 0).
        pagePoint.x = (pageIdx % columns) * (getScaledCellWidth() + MARGIN) + offsetX + MARGIN + (int)(pos[1] * scale);
        pagePoint.y = (pageIdx / columns) * (getScaledCellHeight() + MARGIN) + MARGIN + (int)(pos[2] * scale);
        return pagePoint;
    }

    protected int[] getPageCoordsAt(Point mouseXY) {
        // Inverse of getPageLocation: point (400, 500) with offsetX 35 becomes (355, 490), giving
        // row 1, column 1, index 4, remainders (45, 80) and, at scale 0.5, page coordinates (90,
        // 160). A point in a gap yields coordinates beyond the page's width or height.
        mouseXY = new Point(mouseXY.x - offsetX - MARGIN, mouseXY.y - MARGIN);
        int i = (mouseXY.y / (getScaledCellHeight() + MARGIN)) * columns + (mouseXY.x / (getScaledCellWidth() + MARGIN));
        mouseXY.x %= getScaledCellWidth() + MARGIN;
        mouseXY.y %= getScaledCellHeight() + MARGIN;
        return new int[]{i, (int)(mouseXY.x / scale), (int)(mouseXY.y / scale)};
    }

    public void handleClick(Point mouseXY) {
        // Taking focus here means later key events go to this component.
        requestFocus();
        int[] hit = getPageCoordsAt(mouseXY);
        // Indices at or past pageCount, such as empty cells in the last row, are ignored; element
        // 0 of a link item is the target string handed to the viewer.
        if (hit[0] < document.pageCount) {
            PDFPage page = document.getPage(hit[0]);
            Object[] item = page.getLinkAt(hit[1], hit[2]);
            if (item != null) {
                controller.viewer.go((String)item[0]);
            }
        }
    }

    public void handleMouseMove(Point mouseXY) {
        int[] hit = getPageCoordsAt(mouseXY);
        if (hit[0] < document.pageCount) {
            PDFPage page = document.getPage(hit[0]);
            Object[] item = page.getLinkAt(hit[1], hit[2]);
            if (item != null) {
                // Repaints only when the hovered link changes, compared by identity, so moving
                // within one link does not repaint on every event.
                if (selectedItem == null || selectedItem[1] != item) {
                    selectedItem = new Object[]{new Integer(hit[0]), item};
                    repaint();
                }
                setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            } else {
                if (selectedItem != null) {
                    selectedItem = null;
                    repaint();
                }
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
            Object[] itemMoved = page.getTooltipAt(hit[1], hit[2]);
            // Tooltip text starting with "#" is not shown.
            if (itemMoved != null && !((String)itemMoved[0]).startsWith("#")) {
                setToolTipText(toHtmlTooltip((String)itemMoved[0]));
            } else {
                setToolTipText(null);
            }
        }
    }
    
    /**
     * Escapes characters for Swing's HTML tooltip rendering; spaces become &nbsp; so runs of
     * spaces are kept. "a<b c" becomes "<html><body>a&lt;b&nbsp;c</body></html>".
     */
    private String toHtmlTooltip(String text) {
        StringBuffer html = new StringBuffer("<html><body>");
        char[] specialChars = new char[]{'<', '>', ' ', '&', '\n'};
        String[] escaped = new String[]{"&lt;", "&gt;", "&nbsp;", "&amp;", "<br>"};
        for (int i = 0; i < text.length(); i++) {
            boolean eescdChar = false;
            for (int j = 0; j < specialChars.length; j++) {
                if (text.charAt(i) == specialChars[j]) {
                    html.append(escaped[j]);
                    eescdChar = true;
                    break;
                }
            }
            if (!eescdChar) {
                html.append(text.charAt(i));
            }
        }
        html.append("</body></html>");
        return html.toString();
    }

    public void showPopup(Point mouseXY) {
        popupMenu.show(this, mouseXY.x, mouseXY.y);
    }

    /**
     * Text that is not a number reads as page 1.
     */
    private int getPageNumberFieldValue() {
        int page;
        try {
            page = Integer.parseInt(pageNumberField.getText());
        } catch (Exception e) {
            page = 1;
        }
        return page;
    }
    
    public void previousPage() {
        // Steps from the number in the field, not the scroll position; goToPage clamps, so
        // previous on page 1 stays on page 1.
        goToPage(getPageNumberFieldValue() - 1);
    }
    
    public void nextPage() {
        goToPage(getPageNumberFieldValue() + 1);
    }

    public void firstPage() {
        goToPage(1);
    }

    public void lastPage() {
        goToPage(document.pageCount);
    }
    
    public void gotoEnteredPage() {
        goToPage(getPageNumberFieldValue());
    }

    public void goToPage(int pageNo) {
        // Clamps below first, then above: 0 becomes 1 and pageCount + 3 becomes pageCount. The
        // field is set before scrolling.
        if (pageNo <= 0) {
            pageNo = 1;
        }
        if (pageNo > document.pageCount) {
            pageNo = document.pageCount;
        }
        pageNumberField.setText(String.valueOf(pageNo));
        scrollToPage(new int[]{pageNo - 1, 0, 0});
    }

    protected void handleKey(KeyEvent evt) {
        int keyCode = evt.getKeyCode();
        if (keyCode == KeyEvent.VK_HOME) {
            firstPage();
        } else if (keyCode == KeyEvent.VK_END) {
            lastPage();
        } else if (keyCode == KeyEvent.VK_EQUALS) {
            controller.zoomIn();
        } else if (keyCode == KeyEvent.VK_MINUS) {
            controller.zoomOut();
        }
    }

    public void hideTooltip() {
        tooltipLabel.setVisible(false);
    }

    public void showTooltip(String s, JComponent linker) {
        if (s != null) {
            tooltipLabel.setText(s);
            tooltipLabel.setSize(tooltipLabel.getPreferredSize());
            // The label is sized to its text and placed just above the top-left corner of linker;
            // null text only hides it and keeps the old text.
            tooltipLabel.setLocation(linker.getX(), linker.getY() - tooltipLabel.getHeight());
        }
        tooltipLabel.setVisible(s != null);
    }
}
