/*
 * Adds a template picker to a MIDP TextBox. A "Template" command on the box opens a List of saved
 * name/value pairs, and choosing an entry inserts its value at the caret. Add, Edit, Delete and
 * Clear List work through a Form or an Alert, and every screen reports back to the one
 * commandAction, which tells them apart by type. Pairs live flattened in HandlerClipboard and are
 * mirrored to a record store with one record per element, loaded at construction and rewritten by
 * SaveRms. Commands this class does not handle can be forwarded to an earlier listener.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import calrarel.FakeDisplay;
import calrarel.CalraRel;

public class TBHandlerTmplt implements CommandListener {
	static {
		CalraRel.classLoaded("TBHandlerTmplt");
	}
	
	String RMS_Name = "TBHandlerTmpltOp1"; // record store name
	/**
	 * This field is static, so every instance shares one store and each OpenRms call replaces it.
	 * After staticSuperCleaningRoutine nulls it, LoadRms and SaveRms fail inside their catch
	 * blocks.
	 */
	static RecordStore recordStore;
	FakeDisplay display;
	TextBox textBox;
	List list;
	Object overrideListener, backpoint;
	TextField[] textfield = new TextField[2];

	boolean doOverride;

	/**
	 * Element 2k is the name and 2k+1 the value of list row k, so two pairs take four elements and
	 * show as two rows.
	 */
	Vector HandlerClipboard = new Vector(); // name/value pairs, flattened

	/**
	 * Holds the row chosen for Edit, so Ok writes back to elements ListNum*2 and ListNum*2+1.
	 */
	int ListNum = 0;

	Command HandlerMenu;

	String sLabel = "Template";
	String ListCmdLabel[] = { "Select", "Cancel", "Add", "Edit",
			"Delete from List", "Clear List" };

	Command ListCmd[];

	/**
	 * Holds the box text captured when the template list opens; Add prefills both fields with it.
	 */
	String temp = "";

	public TBHandlerTmplt(TextBox tbox, FakeDisplay disp, Object backlistener,
			boolean override) {
		init(tbox, disp, backlistener, override);
		if (OpenRms()) {
			LoadRms();
		}
	}

	public void init(TextBox tbox, FakeDisplay disp, Object backlistener,
			boolean override) {
		textBox = tbox;
		display = disp;
		overrideListener = backlistener;
		doOverride = override;

		if (HandlerMenu == null) // one command on every box, so that remove finds it
			HandlerMenu = new Command(sLabel, Command.ITEM, 0);
		ListCmd = new Command[ListCmdLabel.length];

		tbox.addCommand(HandlerMenu);
		tbox.setCommandListener(this);

	}

	/**
	 * Rebinds to another box without adding the Template command, so the box needs that command
	 * already, for example from an earlier init.
	 */
	public void set(TextBox tbox, FakeDisplay disp, Object backlistener,
			boolean override) {

		textBox = tbox;
		display = disp;
		overrideListener = backlistener;
		doOverride = override;

		tbox.setCommandListener(this);

	}

	public void remove(TextBox tbox) {
		tbox.removeCommand(HandlerMenu);
	}

	/**
	 * Rebuilds the list commands. Select is of type Command.OK and Cancel of Command.CANCEL, while
	 * the rest use Command.ITEM. Edit, Delete and Clear (indexes above 2) are omitted when there are no pairs.
	 */
	public void updateCommand() {
		for (int i = 0; i < ListCmdLabel.length; i++)
			if (ListCmd[i] != null) // the host fails on null, which MIDP ignores
				list.removeCommand(ListCmd[i]);
		for (int i = 0; i < ListCmdLabel.length; i++) {

			int type;

			if (i < 2)
				type = i == 0 ? Command.OK : Command.CANCEL;
			else
				type = Command.ITEM;
			if (!(HandlerClipboard.size() < 1 && i > 2)) {

				ListCmd[i] = new Command(ListCmdLabel[i], type, i);
				// Select becomes the list's select command rather than a normal one, so picking a
				// row in the IMPLICIT list fires it.
				if (i == 0)
					list.setSelectCommand(ListCmd[i]);
				else
					list.addCommand(ListCmd[i]);
			}
		}
	}

	public void commandAction(Command cmd, Displayable dis) {
		if (CalraRel.previewCommandAction(this, cmd, dis))
			return;

		int ID = -1;

		TextBox t = null;
		String label = cmd.getLabel();
		if (dis instanceof Alert)
		{
			// Only the Clear List Alert reaches this branch; both Yes and No return to the list
			// kept in backpoint.
			if (label.equals("Yes")) {
				HandlerClipboard.removeAllElements();
				((List) backpoint).deleteAll();
				((List) backpoint).removeCommand(ListCmd[3]);
				((List) backpoint).removeCommand(ListCmd[4]);

			}
			display.setCurrent((List) backpoint);

		} else if (dis instanceof Form) {

			if (label.equals("Ok")
					&& !textfield[0].getString().equals("")
					&& !textfield[1]
							.getString().equals("")) {
				// The Form title is "Insert Template" or "Edit Template", so its first letter
				// separates Add from Edit. The value is inserted at 0 and then the name in front
				// of it, leaving the name at 0 and the value at 1 for the new row 0.
				if (((Form) dis).getTitle().charAt(0) == 'I') {
					HandlerClipboard.insertElementAt(textfield[1].getString(),
							0);
					HandlerClipboard.insertElementAt(textfield[0].getString(),
							0);
					((List) backpoint).insert(0, textfield[0].getString(), null);
				} else {
					HandlerClipboard.setElementAt(textfield[0].getString(),
							ListNum * 2);
					HandlerClipboard.setElementAt(textfield[1].getString(),
							ListNum * 2 + 1);
					((List) backpoint).set(ListNum, textfield[0].getString(),
							null);
				}
			}
			display.setCurrent((List) backpoint);
			dis = null;

		} else if (dis instanceof List) {

			List xlist = (List) dis;
			String Title[] = { "Insert", "Edit" };
			Form xb = null;

			// Code Handler cho list command
			for (int i = 0; i < ListCmdLabel.length; i++) {
				if (label.equals(ListCmdLabel[i])) {
					ID = i;
					break;

				}
			}

			if (ID == 2 || ID == 3) {
				xb = new Form((new StringBuffer()).append(Title[ID - 2])
						.append(" ").append(sLabel).toString());

				textfield[0] = new TextField("Name:", "", 300, TextField.ANY);
				textfield[1] = new TextField("Value:", "", 300, TextField.ANY);
				xb.append(textfield[0]);
				xb.append(textfield[1]);
				xb.addCommand(new Command("Ok", Command.OK, 1));
				xb.addCommand(new Command("Cancel", Command.CANCEL, 1));
				xb.setCommandListener(this);
				backpoint = display.getCurrent();
				display.setCurrent(xb);

			}

			switch (ID) {
			case 0:
				// The value of row r is element r*2+1, so selecting row 1 inserts element 3 at the
				// caret.
				if (xlist.size() > 0)
					textBox.insert((String) HandlerClipboard.elementAt(xlist
							.getSelectedIndex() * 2 + 1), textBox
							.getCaretPosition());
				display.setCurrent(textBox);
				break;

			case 1:
				display.setCurrent(textBox);
				break;

			case 2:
				// Add
				textfield[0].setString(temp);
				textfield[1].setString(temp);
				break;

			case 3:
				// Edit

				textfield[0].setString((String) HandlerClipboard
						.elementAt(xlist.getSelectedIndex() * 2));
				textfield[1].setString((String) HandlerClipboard
						.elementAt(xlist.getSelectedIndex() * 2 + 1));
				ListNum = xlist.getSelectedIndex();
				break;

			case 4:
				// Delete
				HandlerClipboard.removeElementAt(xlist.getSelectedIndex() * 2);
				HandlerClipboard.removeElementAt(xlist.getSelectedIndex() * 2);
				xlist.delete(xlist.getSelectedIndex());

				if (xlist.size() < 1) {
					xlist.removeCommand(ListCmd[2]);
				}
				break;

			case 5: {
				// List: Clear Template

				Alert temp = new Alert("Are you sure want to clear the "+sLabel+"?");
				temp.addCommand(new Command("Yes", Command.OK, 1));
				temp.addCommand(new Command("No", Command.CANCEL, 1));
				temp.setCommandListener(this);
				backpoint = display.getCurrent();
				display.setCurrent(temp);

			}
				break;
			}

		} else {
			if (label.equals(sLabel)) {

				ID = 0;
				t = (TextBox) dis;

			}

			switch (ID) {
			case 0:

				// The list is rebuilt from the names at even indices each time Template is
				// pressed.
				temp = t.getString();
				list = new List(sLabel, List.IMPLICIT);
				for (int i = 0; i < HandlerClipboard.size() / 2; i++)
					list.append(((String) (HandlerClipboard.elementAt(i * 2))),
							null);

				list.setCommandListener(this);
				display.setCurrent(list);

				break;

			default:
				break;
			}

			if ((dis instanceof TextBox && label.equals(sLabel))
					|| !(dis instanceof TextBox))
				updateCommand();

			// Template ends here after its command refresh, so the refresh at the end does not
			// repeat for it.
			if (ID != -1)
				return;

			// commands not handled here go on to the original listener
			if (doOverride) {
				CalraRel.out.println("Overide==");
				if (overrideListener != null)
					((CommandListener) overrideListener).commandAction(cmd, dis);
			}
		}
		// The List, Form and Alert branches end here, rebuilding the commands so Edit, Delete and
		// Clear follow the pair count.
		if ((dis instanceof TextBox && label.equals(sLabel))
				|| !(dis instanceof TextBox))
			updateCommand();

	}

	
	
	/**
	 * Reads records 1 to getNumRecords() into elements 0 onward, so ids must run contiguously from
	 * 1. A gap throws and is caught below.
	 */
	public void LoadRms() {
		int i = 0;
		try {
			int tmpsize = recordStore.getNumRecords();
			HandlerClipboard.removeAllElements();

			for (i = 1; i <= tmpsize; i++)
				HandlerClipboard.addElement(new String(
						recordStore.getRecord(i)));
		} catch (Exception e) {
			CalraRel.out.println(new StringBuffer().append("error")
					.append(e).append(" ").append(i).toString());
			// After a partial read, a trailing name without its value is dropped so the element
			// count stays even.
			if (HandlerClipboard.size() % 2 == 1) {

				HandlerClipboard.removeElementAt(HandlerClipboard.size() - 1);

			}
		}
	}

	public void SaveRms() {
		int i = 1, j;
		try {

			recordStore.closeRecordStore(); // Clear Rms
			CalraRel.deleteRecordStore(RMS_Name, "TBHandlerTmplt");
			OpenRms();

			byte[] b = { (byte )'\0'};
			int tmpmin = HandlerClipboard.size();
			
			// With 4 elements and 6 records, records 1 to 4 are overwritten and i ends at 7. The
			// append loop then does nothing, and the trim loop deletes the last record twice. If
			// setRecord fails at record i, appending starts again with element i-1.
			for (i = 1; i <= recordStore.getNumRecords(); i++)
			{
				if (i <= tmpmin) {

					b = ((String) (HandlerClipboard.elementAt(i - 1))).getBytes();
					try {
						recordStore.setRecord(i, b, 0, b.length);
					} catch (Exception e) {
						break;
					}
				}
			}

			for (j = i; j <= tmpmin; j++) {
				b = ((String) (HandlerClipboard.elementAt(j - 1))).getBytes();
				recordStore.addRecord(b, 0, b.length);
			}

			i = recordStore.getNumRecords();
			for (j = tmpmin; j < i; j++) {
				try {
					recordStore.deleteRecord(recordStore.getNumRecords());
				} catch (Exception e) {
					CalraRel.out.println("Failed Delete Record...");
				}
			}

			recordStore.closeRecordStore();
			OpenRms();

		} catch (Exception e) {
			CalraRel.out
					.println(new StringBuffer()
							.append("error:").append(e).toString());
		}
	}

	public boolean OpenRms() {
		try {
			recordStore = CalraRel.openRecordStore(RMS_Name, true, "TBHandlerTmplt");
			return true;

		} catch (RecordStoreException e) {
			return false;
		}
	}
	
  
	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("TBHandlerTmplt");
	}
	
	public static void staticSuperCleaningRoutine() {
		recordStore = null;
	}
}
