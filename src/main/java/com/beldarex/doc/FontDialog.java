/*
 * A dialog that turns text into outline shapes in a chosen system font and style, at GLYPH_SIZE. A
 * preview redraws the text fitted into its area whenever the font, the bold box or the text
 * changes. getGlyphs gives each character's box and outline, and createTextShape gives the whole
 * text fitted in a rectangle. confirmed is set when a modal show returns, or on commit for a
 * non-modal dialog. chooseCharacter is a separate modal picker for a single character from a grid
 * of code point ranges.
 */
package com.beldarex.doc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import com.hg.util.Messages;

/**
 * A text in a font of the system, taken as outlines (glyphs of characters, or one shape fitted
 * in a box); confirmed tells whether it was closed with OK and a text.
 */
public class FontDialog extends DataDialog {
	/** The size the glyph outlines are taken at. */
	private static final float GLYPH_SIZE = 72f;
	/**
	 * True only when the dialog was accepted with non-empty text.
	 */
	public boolean confirmed;
	public FontNameBox fontBox = new FontNameBox(false, true);
	private JCheckBox boldBox = new JCheckBox(Messages.get("doc.FontBold"));
	private JTextField textField = new JTextField();

	public FontDialog(Editor owner, String fontName, boolean modal) {
		super(owner);
		setModal(modal);
		setTitle(Messages.get("doc.LocalFont"));
		// A null name keeps the box's own first choice.
		if (fontName != null)
			fontBox.setSelectedItem(fontName);
		JPanel top = new JPanel(new BorderLayout(4, 4));
		top.add(fontBox, BorderLayout.CENTER);
		top.add(boldBox, BorderLayout.EAST);
		top.add(textField, BorderLayout.SOUTH);
		final JComponent preview = new JComponent() {
			protected void paintComponent(Graphics g) {
				// The shape is recomputed on every paint from the current font, style and text,
				// fitted inside a 4-pixel margin.
				Shape s = createTextShape(new Rectangle(4, 4, getWidth() - 8, getHeight() - 8));
				Graphics2D g2 = (Graphics2D) g;
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setColor(Color.BLACK);
				g2.fill(s);
			}
		};
		preview.setPreferredSize(new Dimension(360, 120));
		ActionListener repaint = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				preview.repaint();
			}
		};
		fontBox.addActionListener(repaint);
		boldBox.addActionListener(repaint);
		// A document listener is needed because a text field sends no action event while typing.
		textField.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				preview.repaint();
			}

			public void removeUpdate(DocumentEvent e) {
				preview.repaint();
			}

			public void changedUpdate(DocumentEvent e) {
				preview.repaint();
			}
		});
		getContentPane().add(top, BorderLayout.NORTH);
		getContentPane().add(preview, BorderLayout.CENTER);
		addBottomButtons();
		pack();
		initDialog();
	}

	public void setVisible(boolean b) {
		if (b)
			reset();
		super.setVisible(b);
		// setVisible returns only when a modal dialog closes, so accepted can be read then; a
		// non-modal dialog sets confirmed in commitText.
		if (b && isModal())
			confirmed = accepted && getText().length() > 0;
	}

	protected void commitText() {
		// Set before super.commitText, so confirmed is already right for anything that runs inside
		// it.
		confirmed = getText().length() > 0;
		super.commitText();
	}

	public String getText() {
		return textField.getText();
	}

	public void setText(String text) {
		textField.setText(text);
	}

	private Font getSelectedFont() {
		Object name = fontBox.getSelectedItem();
		// With nothing selected the default font name is used.
		return XFont.createFont(XFont.toWinName(name == null ? XFont.defaultFontName : name.toString()),
				boldBox.isSelected() ? Font.BOLD : Font.PLAIN, GLYPH_SIZE);
	}

	private GlyphVector glyphVector() {
		return getSelectedFont().createGlyphVector(new FontRenderContext(null, true, true), getText());
	}

	/**
	 * Two shapes a character of the text: at 2i its box (its advance by the font's height, the
	 * baseline at y 0), at 2i+1 its outline in the same coordinates.
	 */
	public Shape[] getGlyphs() {
		GlyphVector gv = glyphVector();
		// Two slots per glyph, and empty text gives an empty array.
		Shape[] shapes = new Shape[gv.getNumGlyphs() * 2];
		for (int i = 0; i < gv.getNumGlyphs(); i++) {
			Rectangle2D box = gv.getGlyphLogicalBounds(i).getBounds2D();
			// Shifting by the box's x puts each glyph's logical left at x 0, e.g. a glyph whose
			// box starts at 40 and is 20 wide gets the box (0, y, 20, h) and an outline moved 40
			// to the left.
			AffineTransform at = AffineTransform.getTranslateInstance(-box.getX(), 0);
			shapes[2 * i] = new Rectangle2D.Double(0, box.getY(), box.getWidth(), box.getHeight());
			shapes[2 * i + 1] = at.createTransformedShape(gv.getGlyphOutline(i));
		}
		return shapes;
	}

	/** The outline of the text, scaled to fit in r (keeping its proportions) and centred there. */
	public Shape createTextShape(Rectangle r) {
		Shape s = glyphVector().getOutline();
		Rectangle2D b = s.getBounds2D();
		// Empty or blank text has no area, so it is returned unscaled instead of dividing by zero.
		if (b.getWidth() <= 0 || b.getHeight() <= 0)
			return s;
		// The smaller ratio keeps proportions: text 200 by 50 in a 352 by 112 box scales by
		// min(1.76, 2.24) = 1.76.
		double scale = Math.min(r.getWidth() / b.getWidth(), r.getHeight() / b.getHeight());
		AffineTransform at = new AffineTransform();
		// Translate then scale maps a point to p × scale + offset, so the text's centre lands on
		// r's centre.
		at.translate(r.getCenterX() - b.getCenterX() * scale, r.getCenterY() - b.getCenterY() * scale);
		at.scale(scale, scale);
		return at.createTransformedShape(s);
	}

	/** A character picked from the tables of symbols; null when cancelled. */
	public static String chooseCharacter(Editor owner) {
		// A plain DataDialog with no bottom buttons: clicking a character both accepts and closes
		// it.
		final DataDialog dialog = new DataDialog(owner);
		dialog.setModal(true);
		dialog.setTitle(Messages.get("doc.OtherChar"));
		// A one-element array lets the inner listener hand the pick back to this method.
		final String[] picked = new String[1];
		// Inclusive code point ranges, all below 0x10000, so each fits in a single char.
		final int[][] blocks = { { 0x2190, 0x21ff }, { 0x2200, 0x22ff }, { 0x2460, 0x24ff }, { 0x2500, 0x25ff },
				{ 0x2600, 0x26ff }, { 0x2700, 0x27bf }, { 0x3000, 0x303f }, { 0x00a0, 0x00ff }, { 0x0370, 0x03ff } };
		String[] names = new String[blocks.length];
		for (int i = 0; i < blocks.length; i++)
			names[i] = Integer.toHexString(blocks[i][0]).toUpperCase() + " - " + Integer.toHexString(blocks[i][1]).toUpperCase();
		final JComboBox blockBox = new JComboBox(names);
		// Zero rows with 16 columns lets the grid grow as many rows as the range needs.
		final JPanel grid = new JPanel(new GridLayout(0, 16));
		final ActionListener pick = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				picked[0] = ((JButton) e.getSource()).getText();
				// accepted is set here because there is no OK button to set it.
				dialog.accepted = true;
				dialog.setVisible(false);
			}
		};
		ActionListener fill = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				grid.removeAll();
				int[] block = blocks[blockBox.getSelectedIndex()];
				for (int c = block[0]; c <= block[1]; c++) {
					// Code points with no assigned character get no button.
					if (!Character.isDefined(c))
						continue;
					JButton b = new JButton(String.valueOf((char) c));
					b.setMargin(new java.awt.Insets(1, 1, 1, 1));
					b.addActionListener(pick);
					grid.add(b);
				}
				grid.revalidate();
				grid.repaint();
			}
		};
		blockBox.addActionListener(fill);
		// Fills the grid for the first range before the dialog is shown; the event is unused, so
		// null is fine.
		fill.actionPerformed(null);
		dialog.getContentPane().add(blockBox, BorderLayout.NORTH);
		dialog.getContentPane().add(new JScrollPane(grid), BorderLayout.CENTER);
		dialog.setSize(560, 420);
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
		// picked is returned only when a button set accepted.
		return dialog.accepted ? picked[0] : null;
	}
}
