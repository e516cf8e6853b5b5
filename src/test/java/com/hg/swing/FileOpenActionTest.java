/*
 * Drives the modal file chooser of FileOpenAction from the test thread. A click is queued with
 * invokeLater, awaitChooser finds the dialog once it shows, and the choice or cancel is then run
 * on the event thread. The checks are that an approved file replaces the field's value, that
 * cancelling keeps the old value, and that the chooser reopens in the folder of the last choice.
 */
package com.hg.swing;

import static com.hg.swing.SwingTestUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileOpenActionTest {

	@TempDir
	Path dir;

	@Test
	void chosenFileGoesIntoTheFieldCancelKeepsIt() throws Exception {
		// A real file is needed so that the chooser can select it and later remember its folder.
		File file = Files.writeString(dir.resolve("report.xdoc"), "x").toFile();
		FileOpenAction[] field = new FileOpenAction[1];
		onEdt(() -> {
			field[0] = new FileOpenAction(JFileChooser.FILES_ONLY);
			field[0].filters = new String[] { "xdoc" };
			field[0].setValue("old.xdoc");
		});
		// The click goes through invokeLater because the modal dialog holds up the event-thread
		// call until it closes.
		SwingUtilities.invokeLater(() -> field[0].iconButton.doClick());
		JFileChooser fc = awaitChooser();
		javax.swing.filechooser.FileFilter[] filters = fc.getChoosableFileFilters();
		// The filter from "xdoc" is the last one the chooser offers.
		assertTrue(filters[filters.length - 1].accept(file) && !filters[filters.length - 1].accept(new File("a.txt")));
		onEdt(() -> {
			fc.setSelectedFile(file);
			fc.approveSelection();
		});
		// Approval is handled asynchronously, so the value is polled for up to 100 × 50 ms = 5 s.
		for (int i = 0; i < 100 && field[0].getValue().equals("old.xdoc"); i++)
			Thread.sleep(50);
		assertEquals(file.getPath(), field[0].getValue());

		SwingUtilities.invokeLater(() -> field[0].iconButton.doClick());
		JFileChooser again = awaitChooser();
		// Canonical files are compared, so different spellings of the temporary path still match.
		assertEquals(dir.toFile().getCanonicalFile(), again.getCurrentDirectory().getCanonicalFile(),
				"the chooser opens where the last file was chosen");
		onEdt(again::cancelSelection);
		// A cancel changes nothing that could be polled, so the test waits a fixed time.
		Thread.sleep(300);
		assertEquals(file.getPath(), field[0].getValue());
	}

	@Test
	void aFileClickedBeforeCancelIsNotTaken() throws Exception {
		FileOpenAction[] field = new FileOpenAction[1];
		onEdt(() -> {
			field[0] = new FileOpenAction(JFileChooser.FILES_ONLY);
			field[0].setValue("old.xdoc");
		});
		SwingUtilities.invokeLater(() -> field[0].iconButton.doClick());
		JFileChooser fc = awaitChooser();
		onEdt(() -> {
			// A file selected without being approved must not reach the field.
			fc.setSelectedFile(new File(dir.toFile(), "other.xdoc"));
			fc.cancelSelection();
		});
		Thread.sleep(300);
		assertEquals("old.xdoc", field[0].getValue());
	}
}
