/*
 * Runnable that shows an empty Form, titled with the controller's string for key 101, on the given
 * Display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

public final class FormShowTask implements Runnable {
	
	PlayerCanvas controller;
	Display display;
	
	public FormShowTask(PlayerCanvas controller, Display display) {
		this.controller = controller;
		this.display = display;
	}
	
	public final void run() {
		Form frm = new Form(controller.strings.get((byte)101));
		display.setCurrent(frm);
	}
}
