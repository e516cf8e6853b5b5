/*
 * Builds the document view panel: a page container plus a right-click menu and a toolbar. Each
 * control is wired to one of three things: PageActionListener with a numeric code, ActionCommand
 * on the viewer, or the viewer's open, save and print actions. The toolbar's page text field is
 * handed to the container as its pageNumberField, so both sides read and write the same 1-based
 * page number. Until setDocument runs, the field shows "1" and the count label "/1". Page requests
 * arriving through goToPage are 0-based and are shifted to 1-based before reaching the container.
 */
package com.hg.jpd;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToolBar;

public class DocumentPanel extends ViewPanel {

    public ItemContainer pageView;
    private JTextField pageField;
    private JLabel pageCountLabel;
    private JCheckBoxMenuItem animateItem, aspectItem;
    protected JMenuItem openMenuItem;
    protected JMenuItem saveMenuItem;
    protected JMenuItem printMenuItem;
    protected JButton openButton;
    protected JButton saveButton;
    protected JButton printButton;
    
    /**
     * viewer, secondViewItem, thirdViewItem and toolBar are inherited fields; the two view items
     * are only wired and added to the popup here, not created.
     */
    public DocumentPanel(JpdViewer ownerViewer_, ArrayList history_) {
        super(ownerViewer_, history_);
        pageView = new ItemContainer(this);
        // Each listener kind gets its own PageActionListener instance built without a code, unlike
        // the menu and toolbar ones below.
        pageView.addMouseListener(new PageActionListener(this));
        pageView.addMouseWheelListener(new PageActionListener(this));
        pageView.addMouseMotionListener(new PageActionListener(this));
        pageView.addKeyListener(new PageActionListener(this));
        JPopupMenu pageViewPopup = new JPopupMenu();
        // The jpd.PrePage item and the "pre" toolbar button both pass code 0; likewise 1 pairs
        // with next, 4 with first and 5 with last, so change a code in both places.
        pageViewPopup.add(new JMenuItem(Resource.getString("jpd.PrePage"))).addActionListener(new PageActionListener(DocumentPanel.this, 0));
        pageViewPopup.add(new JMenuItem(Resource.getString("jpd.NextPage"))).addActionListener(new PageActionListener(DocumentPanel.this, 1));
        pageViewPopup.add(new JMenuItem(Resource.getString("jpd.FirstPage"))).addActionListener(new PageActionListener(DocumentPanel.this, 4));
        pageViewPopup.add(new JMenuItem(Resource.getString("jpd.LastPage"))).addActionListener(new PageActionListener(DocumentPanel.this, 5));
        pageViewPopup.add(new JMenuItem(Resource.getString("jpd.ToPage"))).addActionListener(new PageActionListener(DocumentPanel.this, 6));
        pageViewPopup.addSeparator();
        pageViewPopup.add(new JMenuItem(Resource.getString("jpd.DocumentView"))).addActionListener(new ActionCommand(viewer, 12));
        secondViewItem.addActionListener(new ActionCommand(viewer, 13));
        pageViewPopup.add(secondViewItem);
        thirdViewItem.addActionListener(new ActionCommand(viewer, 14));
        pageViewPopup.add(thirdViewItem);
        // Both check items start selected; toggleAnimate and toggleAspectRatio read their state
        // back, and setAnimate and setAspectRatio set it, so the menu mark and the view agree.
        animateItem = new JCheckBoxMenuItem(Resource.getString("jpd.EnableAnimate"), true);
        animateItem.addActionListener(new PageActionListener(DocumentPanel.this, 12));
        pageViewPopup.add(animateItem);
        aspectItem = new JCheckBoxMenuItem(Resource.getString("jpd.MaintainAspectRatio"), true);
        aspectItem.addActionListener(new PageActionListener(DocumentPanel.this, 13));
        pageViewPopup.add(aspectItem);
        pageViewPopup.addSeparator();
        // The viewer's open, save and print listeners are shared by these items and the matching
        // toolbar buttons; the items and buttons are kept in fields so callers can reach them.
        openMenuItem = pageViewPopup.add(new JMenuItem(Resource.getString("jpd.Open")));
        openMenuItem.addActionListener(viewer.openAction);
        saveMenuItem = pageViewPopup.add(new JMenuItem(Resource.getString("jpd.Save")));
        saveMenuItem.addActionListener(viewer.saveAction);
        printMenuItem = pageViewPopup.add(new JMenuItem(Resource.getString("jpd.Print")));
        printMenuItem.addActionListener(viewer.printAction);
        pageViewPopup.addSeparator();
        pageViewPopup.add(new JMenuItem(Resource.getString("jpd.About"))).addActionListener(new ActionCommand(viewer, 15));
        
        // The popup is stored on the container's contextMenu field rather than installed on the
        // component itself.
        pageView.contextMenu = pageViewPopup;
        
        toolBar = new JToolBar(Resource.getString("jpd.ToolBar"));
        toolBar.setRollover(true);
        
        openButton = new JButton(Resource.getIcon("open"));
        openButton.setToolTipText(Resource.getString("jpd.Open"));
        openButton.addActionListener(viewer.openAction);
        toolBar.add(openButton);
        
        saveButton = new JButton(Resource.getIcon("save"));
        saveButton.setToolTipText(Resource.getString("jpd.Save"));
        saveButton.addActionListener(viewer.saveAction);
        toolBar.add(saveButton);
        
        printButton = new JButton(Resource.getIcon("print"));
        printButton.setToolTipText(Resource.getString("jpd.Print"));
        printButton.addActionListener(viewer.printAction);
        toolBar.add(printButton);

        JButton docButton = new JButton(Resource.getIcon("doc"));
        docButton.setToolTipText(Resource.getString("jpd.DocumentView"));
        docButton.addActionListener(new ActionCommand(viewer, 12));
        toolBar.add(docButton);
                
        addToolBarSeparator();

        JButton tmpButton;
        
        tmpButton = new JButton(Resource.getIcon("first"));
        tmpButton.addActionListener(new PageActionListener(DocumentPanel.this, 4));
        toolBar.add(tmpButton);
        
        tmpButton = new JButton(Resource.getIcon("pre"));
        tmpButton.addActionListener(new PageActionListener(DocumentPanel.this, 0));
        toolBar.add(tmpButton);
        
        // The field starts at "1" and is given to the container as the same object; pressing Enter
        // in it sends code 10.
        pageField = new JTextField("1");
        pageView.pageNumberField = pageField;
        pageField.addActionListener(new PageActionListener(DocumentPanel.this, 10));
        toolBar.add(pageField);
        
        // Placeholder count; setDocument replaces it with "/" plus the real page count.
        pageCountLabel = new JLabel("/1");
        toolBar.add(pageCountLabel);
        
        tmpButton = new JButton(Resource.getIcon("next"));
        tmpButton.addActionListener(new PageActionListener(DocumentPanel.this, 1));
        toolBar.add(tmpButton);
        
        tmpButton = new JButton(Resource.getIcon("last"));
        tmpButton.addActionListener(new PageActionListener(DocumentPanel.this, 5));
        toolBar.add(tmpButton);
        
        addToolBarSeparator();
        
        tmpButton = new JButton(Resource.getIcon("about"));
        tmpButton.setToolTipText(Resource.getString("jpd.About"));
        tmpButton.addActionListener(new ActionCommand(viewer, 15));
        toolBar.add(tmpButton);
    }

    public void setDocument(JpdDocument newDocument) {
        super.setDocument(newDocument);
        pageView.setDocument(document);
        // Caps the field width at 10 px plus 10 px per digit of the page count, keeping its
        // current maximum height: 250 pages give 3 digits and a 40 px limit.
        pageField.setMaximumSize(new Dimension(10 + 10 * String.valueOf(document.pageCount).length(), (int)pageField.getMaximumSize().getHeight()));
        pageCountLabel.setText(new StringBuffer("/").append(document.pageCount).toString());
    }

    public JComponent getView() {
        return pageView;
    }

    public void printDocument() {
        viewer.print();
    }

    public void resetLayout() {
        viewer.setType(0);
    }

    /**
     * Returns {page index, 0, 0} with the index 0-based from the field: text "7" gives {6, 0, 0}.
     * Text that does not parse falls back to the superclass result.
     */
    public int[] getSelectedPosition() {
        try {
            int[] pos = new int[3];
            pos[0] = Integer.parseInt(pageField.getText()) - 1;
            return pos;
        } catch (Exception e) {
            return super.getSelectedPosition();
        }
    }
    
    /**
     * page_ is 0-based and the container takes 1-based numbers; skip1 and skip2 are ignored here.
     */
    public void goToPage(int page_, int skip1, int skip2) {
        pageView.goToPage(page_ + 1);
    }
    
    /**
     * Unlike getSelectedPosition there is no fallback: text that does not parse leaves the view
     * where it is.
     */
    public void goToEnteredPage() {
        try {
            pageView.goToPage(Integer.parseInt(pageField.getText()));
        } catch (Exception ignored) {
        }
    }
    
    /**
     * Reads the check item after its own click has toggled it, so the view follows the new mark.
     */
    public void toggleAnimate() {
        pageView.setAnimate(animateItem.isSelected());
    }

    public void toggleAspectRatio() {
        pageView.setAspectRatio(aspectItem.isSelected());
    }
    
    public void setAnimate(boolean animate_) {
        animateItem.setSelected(animate_);
        pageView.setAnimate(animate_);
    }

    public void setAspectRatio(boolean doAspect) {
        aspectItem.setSelected(doAspect);
        pageView.setAspectRatio(doAspect);
    }
    
    /**
     * Reports the container's scrollX and scrollY fields as they stand, as doubles.
     */
    public Point2D getScrollPosition() {
        return new Point2D.Double(pageView.scrollX, pageView.scrollY);
    }
}
