/*
 * Opens message, confirm, question, information, warning and error dialogs from any thread by
 * running them on the SWT display thread with syncExec. Each method blocks the caller until the
 * dialog's work on that thread has finished. Results come back through a field of the runnable.
 * getTopShell supplies the workbench window's shell as the parent and refuses to run off the
 * display thread.
 */
package com.garvato.subversion.impl.gui;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class MessageDialogManager {

    /**
     * Unlike the other methods, this one passes the message through unchanged, and it returns
     * whatever the dialog's open call returned.
     */
    public static int open(final String title, final String message, final int dialogImageType, final String[] dialogButtonLabels, final int defaultIndex) {

        // Must be run in the GUI thread
        class OpenRunnable implements Runnable {

            /**
             * Written on the display thread and read by the caller once syncExec has returned.
             */
            public int ret;

            @Override
            public void run() {
                Image titleImage = null;
                SvnMessageDialog  dlg = new SvnMessageDialog(getTopShell(), title, titleImage, message, dialogImageType, dialogButtonLabels, defaultIndex);
                ret = dlg.open();
            }
        }
        
        OpenRunnable runnable = new OpenRunnable();
        // syncExec waits until run has completed, so ret is set before it is returned; called from
        // the display thread itself, it runs the runnable at once.
        Display.getDefault().syncExec(runnable);
        return runnable.ret;
    }

    public static boolean openConfirm(final String title, final String message) {

        // Must be run in the GUI thread
        BoolRunnable runnable = new BoolRunnable() {

            @Override
            public void run() {
                // Line feeds become CR LF pairs before display, so "a\nb" is shown as "a\r\nb";
                // existing "\r\n" pairs would become "\r\r\n".
                res =  SvnMessageDialog.openConfirm(getTopShell(), title, message.replace("\n", "\r\n"));
            }
        };
        
        Display.getDefault().syncExec(runnable);
        return runnable.res;
    }

    public static void openError(final String title, final String message) {

        // Must be run in the GUI thread
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                SvnMessageDialog.openError(getTopShell(), title, message.replace("\n", "\r\n"));
            }
        };
        
        Display.getDefault().syncExec(runnable);
    }

    public static boolean openInformation(final String title, final String message) {

        // Must be run in the GUI thread
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                SvnMessageDialog.openInformation(getTopShell(), title, message.replace("\n", "\r\n"));
            }
        };
        
        Display.getDefault().syncExec(runnable);
        // The result is always true, whatever the user did in the dialog.
        return true;
    }
    
    public static boolean openModelessInformation(final String title, final String message) {

        // Must be run in the GUI thread
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                // The call still blocks through syncExec, but only until openModelessInformation
                // returns.
                SvnMessageDialog.openModelessInformation(getTopShell(), title, message.replace("\n", "\r\n"));
            }
        };
        Display.getDefault().syncExec(runnable);
        return true;
    }

    public static boolean openQuestion(final String title, final String message) {

        // Must be run in the GUI thread
        
        BoolRunnable runnable = new BoolRunnable() {

            @Override
            public void run() {
                res = SvnMessageDialog.openQuestion(getTopShell(), title, message.replace("\n", "\r\n"));
            }
        };
        
        Display.getDefault().syncExec(runnable);
        return runnable.res;
    }


    public static void openWarning(final String title, final String message) {

        // Must be run in the GUI thread
        
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                SvnMessageDialog.openWarning(getTopShell(), title, message.replace("\n", "\r\n"));
            }
        };
        
        Display.getDefault().syncExec(runnable);
    }
    
    public static Shell getTopShell() throws IllegalStateException {
        // Display.getCurrent is null on any non-UI thread, so callers must invoke this only inside
        // code already running on the display thread, as the runnables above do.
        if (Display.getCurrent() == null) { throw new IllegalStateException("This method must be called in the GUI thread"); }
        
        // The shell comes from the workbench's active window.
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
    }
  
    // Runnable holding a boolean result
    private static abstract class BoolRunnable implements Runnable {
        public BoolRunnable() {
        }

        /**
         * Stays false if run never assigns it.
         */
        boolean res = false;
    }

}
