import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

/**
 * Runnable that replaces the current screen with an empty form titled with locale string 101.
 */
public final class FormShowTask implements Runnable {
	
	AppController controller;
	Display display;
	
	public FormShowTask(AppController controller, Display display) {
		this.controller = controller;
		this.display = display;
	}
	
	public final void run() {
		Form frm = new Form(controller.locale.getString((byte)101));
		String s ="";
		if(display==null)
		{

			new StringBuffer().append(s).append("display null, ").toString();
		}
		display.setCurrent(frm);
	}
}
