package com.beldarex.doc;

import com.hg.swing.DialogUtil;
import com.hg.util.HgException;
import com.hg.util.Messages;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The designer's main window: the editing component that holds its frame.
 */
public class Editor extends JPanel {

	public JFrame frame;
	private static final String TITLE = "Document Designer";
	private static final String EXT = "xdoc";
	/** The document of the window, and the file it is saved in (null before the first save). */
	private Document2 fileDoc = new Document2();
	private File file;

	public Editor(JFrame frame) {
		super(new BorderLayout());
		this.frame = frame;
		JMenu menu = new JMenu(Messages.get("doc.File"));
		menu.setMnemonic(KeyEvent.VK_F);
		addItem(menu, "doc.New", KeyEvent.VK_N, () -> newFile());
		addItem(menu, "doc.Open", KeyEvent.VK_O, () -> chooseOpen());
		addItem(menu, "swing.Save", KeyEvent.VK_S, () -> save(false));
		addItem(menu, "doc.SaveAs", 0, () -> save(true));
		JMenuBar bar = new JMenuBar();
		bar.add(menu);
		frame.setJMenuBar(bar);
		showTitle();
	}

	private void addItem(JMenu menu, String key, int accelerator, Runnable action) {
		JMenuItem item = menu.add(new JMenuItem(Messages.get(key)));
		if (accelerator != 0)
			item.setAccelerator(KeyStroke.getKeyStroke(accelerator, KeyEvent.CTRL_DOWN_MASK));
		item.addActionListener(e -> action.run());
	}

	private void showTitle() {
		frame.setTitle(file == null ? Messages.get("doc.Untitled") + " - " + TITLE : file.getPath() + " - " + TITLE);
	}

	void newFile() {
		fileDoc = new Document2();
		file = null;
		showTitle();
	}

	private JFileChooser chooser() {
		JFileChooser chooser = new JFileChooser(file);
		chooser.setFileFilter(new FileNameExtensionFilter("xdoc", EXT));
		return chooser;
	}

	private void chooseOpen() {
		JFileChooser chooser = chooser();
		if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
			try {
				openFile(chooser.getSelectedFile());
			} catch (HgException e) {
				DialogUtil.showError(this, e);
			}
		}
	}

	/** Opens the document file f in the window. */
	void openFile(File f) throws HgException {
		fileDoc = KeywordBuilder.load(f.getPath());
		file = f;
		showTitle();
	}

	private void save(boolean as) {
		File f = file;
		if (as || f == null) {
			JFileChooser chooser = chooser();
			if (chooser.showSaveDialog(frame) != JFileChooser.APPROVE_OPTION)
				return;
			f = chooser.getSelectedFile();
			if (f.getName().indexOf('.') < 0)
				f = new File(f.getPath() + "." + EXT);
		}
		try {
			saveFile(f);
		} catch (HgException e) {
			DialogUtil.showError(this, e);
		}
	}

	/** Saves the window's document in the document file f. */
	void saveFile(File f) throws HgException {
		KeywordBuilder.save(fileDoc, f.getPath());
		fileDoc.source = f.getPath();
		file = f;
		showTitle();
	}

	public static void main(String[] args) {
		SwingUtilities.invokeLater(() -> {
			JFrame frame = new JFrame(TITLE);
			frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
			frame.setContentPane(new Editor(frame));
			frame.setSize(1024, 768);
			frame.setLocationRelativeTo(null);
			frame.setVisible(true);
		});
	}
}
