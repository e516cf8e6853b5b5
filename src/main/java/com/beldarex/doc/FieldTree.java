/*
 * Shows a document's parameter fields as a tree and lets them be dragged out as editor content or
 * dragged within the tree to reorder them. A drag gesture packs the selected OptionItem nodes into
 * a DragPayload, using buildNodeXml to turn each one into a box serialized as XML, and records
 * them in the dragged list. When they are dropped back onto the tree, drop moves them inside
 * document.params and rebuilds the DocParamTree, and dragDropEnd clears the list afterwards. The
 * kind field, set from outside, picks which box each field becomes and whether the payload carries
 * text or shapes.
 */
package com.beldarex.doc;

import com.hg.doc.HeadingUtil;
import com.hg.data.RowSet;
import com.hg.swing.DialogUtil;
import com.hg.swing.DragPayload;
import com.hg.util.HexUtil;
import com.hg.util.RowSetUtil;

import java.awt.Dimension;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.util.ArrayList;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class FieldTree extends JTree implements DropTargetListener,
	DragSourceListener, DragGestureListener {
	/**
	 * Editor that supplies the root document for new boxes and the shape selection updated by
	 * drops from outside.
	 */
	private Editor form;
	/**
	 * Document whose params list is reordered by drop; set by setDocument.
	 */
	private Document2 document;
	/**
	 * OptionItems of the drag in progress, in selection order; whether it is empty tells drop if
	 * the drag began in this tree.
	 */
	private ArrayList dragged = new ArrayList();
	/**
	 * Box kind passed to ClipFlavors.createBox; -6 makes the payload plain text and -8 makes
	 * buildNodeXml pick the kind from each field's type.
	 */
	public int kind;

	public FieldTree(Editor form)
	{
		this.form = form;
		setCellRenderer(new FieldCellRenderer());
		setModel(new FieldTreeModel(form));
		this.setDragEnabled(true);
		// Registering this tree as its own drop target and gesture listener lets one object handle
		// both ends of an internal reorder.
		new DropTarget(this, this);
		DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(
			this, DnDConstants.ACTION_COPY_OR_MOVE, this);
	}

	public void setDocument(Document2 document)
	{
		this.document = document;
		((FieldTreeModel)getModel()).setDocument(document);
		// The loop reads getRowCount on every pass, so rows uncovered by expanding a node are
		// expanded too, leaving the whole tree open.
		this.updateUI();
		for(int i=0; i < getRowCount(); i++)
		{
			expandRow(i);
		}
	}

	public void dragGestureRecognized(DragGestureEvent e) 
	{
		TreePath[] paths = this.getSelectionPaths();
		if(paths == null)
			return;
		// Clears any list left over from a drag whose end was not reported.
		dragged.clear();
		Document2 doc = new Document2();
		String fieldExpr = null;
		StringBuffer title = new StringBuffer();
		StringBuffer expressions = new StringBuffer();
		ArrayList xmlList = new ArrayList();
		for(int i=0; i < paths.length ; i++)
		{
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)paths[i].getLastPathComponent();
			Object item = node.getUserObject();
			// Nodes without an OptionItem are skipped.
			if(item instanceof OptionItem)
			{
				OptionItem field = (OptionItem)item;
				dragged.add(field);
				// Only the first field's expression is kept for the text payload.
				if((kind == -6) && fieldExpr == null)
					fieldExpr = "${"+field.key+"}";
				doc.params.add(field);
				if(title.length() > 0)
					title.append(",");
				title.append(field.getDisplayName());
				// Expressions are joined without a separator, so fields a and b give "${a}${b}"
				// for the plain string flavor.
				expressions.append("${"+field.key+"}");
				xmlList.add(buildNodeXml(field));
			}
		}
		doc.properties.put("title", title.toString());
		DragPayload fl;
		// Without a text expression the first flavor carries one XML box per field, otherwise the
		// first field's expression; both variants also carry the parameter document and the joined
		// expressions.
		if(fieldExpr == null)
		{
			String fields[] = new String[xmlList.size()];
			for(int i=0; i < fields.length; i++)
				fields[i] = (String)xmlList.get(i);
			fl = new DragPayload(new Object[]{
				fields, 
				KeywordBuilder.toXml(doc),
				expressions.toString()
			}, new DataFlavor[]{
				 ClipFlavors.SHAPES,
				 ClipFlavors.PARAMS,
				 DataFlavor.stringFlavor
			});
		}else{
			fl = new DragPayload(new Object[]{
				(Object)fieldExpr, 
				KeywordBuilder.toXml(doc),
				expressions.toString()
			}, new DataFlavor[]{
				 ClipFlavors.TEXT,
				 ClipFlavors.PARAMS,
				 DataFlavor.stringFlavor
			});
		}
		// This tree listens for the end of the drag so dragDropEnd can clear the dragged list.
		e.startDrag(DragSource.DefaultMoveDrop, fl, this);
	}

	/**
	 * Builds the box a dropped field should become and returns it as XML: a "data" field becomes a
	 * table with a header row of labels over a row of inputs, other input fields get a size and
	 * input type from the field, and dictionary boxes get their entries from the field's options.
	 */
	private String buildNodeXml(Object item)
	{
		PropertyMap box = null;
		if(item instanceof OptionItem)
		{
			OptionItem field = (OptionItem)item;
			int boxKind = kind;
			// With kind -8 the field type picks the box kind: data 15, image 16, xdoc or file 18,
			// shape 5; any other type keeps -8.
			if(boxKind == -8)
			{
				if(field.type.equals("data"))
				{
					boxKind = 15;
				}else if(field.type.equals("image")){
					boxKind = 16;
				}else if(field.type.equals("xdoc") || field.type.equals("file")){
					boxKind = 18;
				}else if(field.type.equals("shape")){
					boxKind = 5;
				}
			}
			box = ClipFlavors.createBox(form, boxKind, "${"+field.key+"}", field.key);
			if(box instanceof InputElement || field.type.equals("data"))
			{
				if(field.type.equals("data"))
				{
					TableBox table = new TableBox(form.getRootView().getDocument());
					table.name = field.key;
					table.expression = "${"+field.key+"}";
					table.inputTable = true;
					table.headerRows = 1;
					table.height = 168;
					table.rowHeights = "24,144";
					table.colWidths = "";
					RowSet rowSet;
					// Column names come from the field's value parsed as a row set; each column is
					// 96 wide, so three columns give colWidths "96,96,96" and width 288.
					if(field.value.length() > 0)
					{
						rowSet = RowSetUtil.parse(field.value);
						if(rowSet.fieldSize() > 0)
						{
							for(int fieldIndex=0; fieldIndex < rowSet.fieldSize(); fieldIndex++)
							{
								if(fieldIndex > 0)
									table.colWidths = table.colWidths + ",";
								table.colWidths = table.colWidths + 96;
								TableCell cell = new TableCell(table.document);
								cell.setString(rowSet.fieldAt(fieldIndex).name);
								cell.row = 0;
								cell.column = fieldIndex;
								table.children.add(cell);
								InputElement input = new InputElement(table.document);
								input.name = rowSet.fieldAt(fieldIndex).name;
								input.row = 1;
								input.column = fieldIndex;
								table.children.add(new TableCell(input));
							}
							table.width = 96 * rowSet.fieldSize();
						}
					}
					// An empty value or a row set without fields leaves colWidths empty, so a
					// single column labeled with the field key is built instead.
					if(table.colWidths.length() == 0)
					{
						table.colWidths = String.valueOf(96);
						TableCell label = new TableCell(table.document);
						label.setString(field.key);
						label.row = 0;
						label.column = 0;
						table.children.add(label);
						InputElement input = new InputElement(table.document);
						input.name = field.key;
						input.row = 1;
						input.column = 0;
						table.children.add(new TableCell(input));
					}
					box = table;
				}else{
					InputElement input = (InputElement)box;
					Dimension dim = FieldShape.defaultSize(field.type);
					input.width = dim.width;
					input.height = dim.height;
					// A hidden field becomes a disabled text input carrying its value.
					if(field.type.equals("hidden"))
					{
						input.inputType = "text";
						input.enable = "false";
					}else{
						input.inputType = field.type;
					}
					input.option = field.options;
					input.setAttribute("value", field.value);
					// Every input type other than text, password and date gets this line setting.
					if(!(input.inputType.equals("text") || input.inputType.equals("password") || input.inputType.equals("date")))
						input.line = "11110000";
				}
			}else if(box instanceof DictElement)
			{
				((DictElement)box).item = HexUtil.splitToMap(field.options, ",", "=");
			}
		}else{
			// Items that are not OptionItems use their string form as both expression and name.
			box = ClipFlavors.createBox(form, kind, item.toString(), item.toString());
		}
		// Tokens are disabled and canvases set to adjust whichever branch built the box.
		if(box instanceof Token)
			((Token)box).enabled = "false";
		else if(box instanceof Canvas)
			((Canvas)box).drawType = "adjust";
		return KeywordBuilder.build(box);
	}

	public void dragEnter(DropTargetDragEvent dtde) {}

	/**
	 * Highlights the node under the cursor as the drop target, unless it is one of the items being
	 * dragged, compared by identity.
	 */
	public void dragOver(DropTargetDragEvent dtde) {
		if (dragged == null)
			return;
		TreePath tp = getPathForLocation((int) dtde.getLocation().getX(), (int) dtde.getLocation().getY());
		if (tp != null) 
		{
			Object obj = tp.getLastPathComponent();
			if (obj != null) 
			{
				if (obj instanceof DefaultMutableTreeNode) 
				{
					Object value = ((DefaultMutableTreeNode)obj).getUserObject();
					if(value instanceof OptionItem)
					{
						OptionItem target = (OptionItem)value;
						for(int i=0; i < dragged.size(); i++)
						{
							if(target == dragged.get(i))
								return;
						}
						setSelectionPath(tp);
					}
				}
			}
		}
	}

	public void dropActionChanged(DropTargetDragEvent dtde) {}

	public void dragExit(DropTargetEvent dte) {}
	public void dragEnter(DragSourceDragEvent dsde) {}
	public void dragOver(DragSourceDragEvent dsde)	{}
	public void dropActionChanged(DragSourceDragEvent dsde) {}

	public void dragExit(DragSourceEvent dse) {}
	/**
	 * Runs when the drag this tree started ends, whether it was dropped here or elsewhere.
	 */
	public void dragDropEnd(DragSourceDropEvent dsde) {
		dragged.clear();
	}

	/**
	 * Handles two cases: with an empty dragged list the drop came from outside and may carry
	 * shapes to select, otherwise the dragged fields are moved in front of the target field.
	 */
	public void drop(DropTargetDropEvent dtde)
	{
		if(dragged.size() <= 0)
		{
			Transferable transferable = dtde.getTransferable();
			DataFlavor[] flavors = transferable.getTransferDataFlavors();
			for (int i = 0; i < flavors.length; i++) {
				// Flavors are compared by reference, so only the ClipFlavors.XDOC_SHAPES instance
				// matches; a drop without it is neither accepted nor rejected.
				if (flavors[i] == ClipFlavors.XDOC_SHAPES) {
					dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
					try {
						String[] fieldNames = (String[]) transferable
								.getTransferData(flavors[i]);
						for (int fi = 0; fi < fieldNames.length; fi++) {
							String expression = fieldNames[fi];
							// Each string is parsed into a box and wrapped in a shape; only emoji
							// components whose token has a component are added to the editor's
							// selection.
							Shape2 node = Shape2.create(form, HeadingUtil.parseBox(
									form.getRootView().getDocument(), expression));
							if (node instanceof EmojiComponent) {
								Token token = (Token) node.model;
								if (token.component != null)
									form.shapeSelection.add((Shape2) token.component);
							}
						}
						dtde.dropComplete(true);
						return;
					} catch (Exception e) {
						dtde.dropComplete(false);
						return;
					}
				}
			}
			return;
		}
		TreePath path = getPathForLocation(
			(int)dtde.getLocation().getX(), 
			(int)dtde.getLocation().getY());
			
		if (path != null) 
		{
			Object obj = path.getLastPathComponent();
			if(obj != null)
			{
				if(obj instanceof DefaultMutableTreeNode)
				{
					Object value = ((DefaultMutableTreeNode)obj).getUserObject();
					if(value instanceof OptionItem)
					{
						OptionItem target = (OptionItem)value;
						// Dropping onto one of the dragged items returns early; dragDropEnd still
						// clears the list.
						for(int i=0; i < dragged.size(); i++)
						{
							if(target == dragged.get(i))
								return;
						}
						ArrayList params = document.params;
						// Removing before taking indexOf places the fields before the target in
						// drag order: params [a,b,c,d] with d dropped on b become [a,b,c], b sits
						// at 1, and d goes in at 1 giving [a,d,b,c].
						for(int i=0; i < dragged.size(); i++)
							params.remove(dragged.get(i));
						
						int index = params.indexOf(target);
						for(int i=0; i < dragged.size(); i++)
							params.add(index+i, dragged.get(i));

						document.getPageLayout();
						dtde.acceptDrop(DnDConstants.ACTION_MOVE);
						dtde.getDropTargetContext().dropComplete(true);
						try
						{
							// dragOver selected the target, so the parent of the selected path is
							// taken as the DocParamTree to rebuild; any error is shown in a dialog
							// instead of ending the drop.
							DocParamTree paramTree = (DocParamTree)getSelectionPath().getParentPath().getLastPathComponent();
							paramTree.rebuild();
						}catch(Exception se)
						{
							DialogUtil.showError(se);
						}
						this.updateUI();
					}
				}
			}
		}
		dragged.clear();		
	}

	/**
	 * Adds a parameter through the root DocParamTree and rebuilds it before repainting.
	 */
	public void refresh()
	{
		DocParamTree paramTree = (DocParamTree)this.treeModel.getRoot();
		paramTree.addParam();
		paramTree.rebuild();
		this.updateUI();
	}
}
