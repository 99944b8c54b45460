/*
 * Supplies the text, check-box image and background for each row of the preferences tree, choosing
 * by row type: the root model, a module or a parameter. The constructor draws a checked and an
 * unchecked check box once and stores both images in the shared JFace image registry.
 * getColumnImage hands these images out for the first column of parameter rows. getColumnText and
 * getBackground choose their values from the row object and the column index.
 */
package com.garvato.subversion.impl.engine.preferencesversion;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Label provider for the prefs pages and subpages.
 */
class PrefLabelProvider extends LabelProvider implements ITableLabelProvider, IColorProvider {

    /**
     * Keys for the two check-box images in the global JFace image registry, so these names must
     * not clash with other images stored there.
     */
    private static final String CHECKED_KEY = "CHECKED";
    private static final String UNCHECK_KEY = "UNCHECKED";

    /**
     * Constructor
     */
    public PrefLabelProvider(Shell aShell) {
        // Only the checked key is tested because it is put last; if it is present, an earlier
        // instance already drew both images and they are reused.
        if (JFaceResources.getImageRegistry().getDescriptor(CHECKED_KEY) == null) {
            JFaceResources.getImageRegistry().put(UNCHECK_KEY, makeShot(aShell, false));
            JFaceResources.getImageRegistry().put(CHECKED_KEY, makeShot(aShell, true));
        }
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java.lang.Object, int)
     */
    public Image getColumnImage(Object element, int columnIndex) {
        // Only parameter rows in the first column get an image; modules, the root and all other
        // columns get null, so no image is drawn.
        if (element instanceof PrefParamModel && columnIndex == 0) {
            PrefParamModel p = (PrefParamModel) element;
            if (p.isChecked()) {
                return JFaceResources.getImageRegistry().get(CHECKED_KEY);
            } else {
                return JFaceResources.getImageRegistry().get(UNCHECK_KEY);
            }
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.lang.Object, int)
     */
    public String getColumnText(Object element, int column) {
        // The root model shows the same text in every column.
        if (element instanceof PrefModel) {
            return "Parameters";
        } else if (element instanceof PrefModuleModel) {
            PrefModuleModel m = (PrefModuleModel) element;
            if (column == 0) {
                // Null in the first column leaves a module row's check column empty.
                return null;
            } else if (column == 1) {
                return m.getLabel();
            } else {
                return "";
            }
        } else if (element instanceof PrefParamModel) {
            PrefParamModel p = (PrefParamModel) element;
            if (column == 0) {
                // The first column also carries "true" or "false" as text next to the check-box
                // image.
                return String.valueOf(p.isChecked());
            } else if (column == 1) {
                return p.getLabel();
            } else if (column == 2) {
                return p.getValue();
            } else {
                return "";
            }
        }

        return null;
    }

    /**
     * Takes a snapshot of a check box in the given state.
     */
    private Image makeShot(Shell parentShell, boolean checked) {

        // hack to make image background transparent
        Display display = parentShell.getDisplay();
        // A fixed colour painted behind the button and later marked as the transparent pixel, so
        // only the check box itself stays visible in the image.
        final Color greenScreen = new Color(display, 222, 223, 224);

        // A child shell with no trim gives a borderless window whose painted content can be
        // copied.
        final Shell shell = new Shell(parentShell, SWT.NO_TRIM);
        shell.setBackground(greenScreen);

        final Button button = new Button(shell, SWT.CHECK);
        button.setBackground(greenScreen);
        button.setSelection(checked);
        button.setLocation(1, 1);
        Point bsize = button.computeSize(SWT.DEFAULT, SWT.DEFAULT);

        // Derives the image size from the button's preferred size, and the next line reads x after
        // it has been reassigned: for a preferred 13x13, x becomes max(12,12)=12 and then y
        // becomes max(11,12)=12.
        bsize.x = Math.max(bsize.x - 1, bsize.y - 1);
        bsize.y = Math.max(bsize.x - 1, bsize.y - 1);
        button.setSize(bsize);
        shell.setSize(bsize);

        // The shell must be open and shown for copyArea to capture the painted button.
        shell.open();
        GC gc = new GC(shell);

        final Image image = new Image(display, bsize.x, bsize.y);
        gc.copyArea(image, 0, 0);

        gc.dispose();
        shell.close();

        // Only the pixel data is kept and the screen copy is disposed, because a new image is
        // built from that data once transparency is set.
        ImageData imageData = image.getImageData();
        image.dispose();
        imageData.transparentPixel = imageData.palette.getPixel(greenScreen.getRGB());
        greenScreen.dispose();

        return new Image(display, imageData);
    }

    @Override
    public Color getForeground(Object element) {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.viewers.IColorProvider#getBackground(java.lang.Object)
     */
    @Override
    public Color getBackground(Object element) {

        // Checked parameters get a green row background; Display.getCurrent is non-null only on
        // the UI thread, which is where viewers call label providers.
        if (element instanceof PrefParamModel) {
            PrefParamModel p = (PrefParamModel) element;
            if (p.isChecked()) {
                return Display.getCurrent().getSystemColor(SWT.COLOR_GREEN);
            }
        }
        return null;
    }
}
