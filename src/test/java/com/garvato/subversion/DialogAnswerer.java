package com.garvato.subversion;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Answers the dialogs the module opens, as a user would: polls the shells shown since it was made,
 * hands each new one to the next expected answer, and records the text each shell showed.
 */
public class DialogAnswerer {
	private final Display display;
	private final Shell mainShell;
	private final List<Consumer<Shell>> answers = new ArrayList<>();
	private final List<Shell> seen = new ArrayList<>();
	/**
	 * The shells shown since this answerer was made, in the order they were shown: a dialog that
	 * does not block (the commit result) may still be open when the next one shows.
	 */
	private final List<Shell> opened = new ArrayList<>();
	private final Listener onShow = e -> {
		if (e.widget instanceof Shell) {
			this.opened.add((Shell) e.widget);
		}
	};
	private boolean failed;
	/** Title and text of each dialog answered, in order. */
	public final List<String> shown = new ArrayList<>();

	public DialogAnswerer(Display display, Shell mainShell) {
		this.display = display;
		this.mainShell = mainShell;
		display.addFilter(SWT.Show, this.onShow);
	}

	/** Queues the answer given to the next dialog that opens. */
	public DialogAnswerer then(Consumer<Shell> answer) {
		if (this.answers.isEmpty()) {
			this.display.timerExec(50, this::poll);
		}
		this.answers.add(answer);
		return this;
	}

	/** Queues pressing the button labelled so on the next dialog. */
	public DialogAnswerer press(String label) {
		return then(shell -> press(shell, label));
	}

	/** Whether every queued answer was given to a dialog that took it. */
	public boolean done() {
		return this.answers.isEmpty() && !this.failed;
	}

	private void poll() {
		if (this.display.isDisposed()) {
			return;
		}
		if (this.answers.isEmpty()) {
			this.display.removeFilter(SWT.Show, this.onShow);
			return;
		}
		for (Shell shell : this.opened.toArray(new Shell[0])) {
			if (!shell.isDisposed() && shell != this.mainShell && shell.isVisible() && !this.seen.contains(shell) && !this.answers.isEmpty()
					&& !(shell.getData() instanceof ProgressMonitorDialog)) {
				this.seen.add(shell);
				this.shown.add(shell.getText() + "\n" + String.join("\n", texts(shell)));
				try {
					this.answers.remove(0).accept(shell);
				} catch (Throwable e) {
					// A dialog the test did not expect: recorded and closed, so the test goes on
					// and fails on what it checks.
					this.shown.add(e.toString());
					this.failed = true;
					shell.close();
				}
			}
		}
		this.display.timerExec(50, this::poll);
	}

	/** The texts of the labels and text fields of a shell, in widget order. */
	public static List<String> texts(Composite parent) {
		List<String> ret = new ArrayList<>();
		for (Control c : parent.getChildren()) {
			if (c instanceof Label) {
				ret.add(((Label) c).getText());
			} else if (c instanceof Text) {
				ret.add(((Text) c).getText());
			} else if (c instanceof Composite) {
				ret.addAll(texts((Composite) c));
			}
		}
		return ret;
	}

	/** The text fields of a shell, in widget order. */
	public static List<Text> fields(Composite parent) {
		List<Text> ret = new ArrayList<>();
		for (Control c : parent.getChildren()) {
			if (c instanceof Text) {
				ret.add((Text) c);
			} else if (c instanceof Composite) {
				ret.addAll(fields((Composite) c));
			}
		}
		return ret;
	}

	/** Presses the button of that label (mnemonics ignored). */
	public static void press(Composite parent, String label) {
		Button b = find(parent, label);
		if (b == null) {
			throw new AssertionError("no button " + label + " in " + texts(parent));
		}
		if ((b.getStyle() & (SWT.CHECK | SWT.RADIO | SWT.TOGGLE)) != 0) {
			b.setSelection(!b.getSelection());
		}
		b.notifyListeners(SWT.Selection, new Event());
	}

	private static Button find(Composite parent, String label) {
		for (Control c : parent.getChildren()) {
			if (c instanceof Button && ((Button) c).getText().replace("&", "").equals(label.replace("&", ""))) {
				return (Button) c;
			} else if (c instanceof Composite) {
				Button b = find((Composite) c, label);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}
}
