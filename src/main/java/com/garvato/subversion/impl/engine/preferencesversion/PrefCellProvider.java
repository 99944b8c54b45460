package com.garvato.subversion.impl.engine.preferencesversion;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;

/**
 * This class provides cells based on a label provider.
 */
class PrefCellProvider extends CellLabelProvider {

    /**
     * Supplies every column's text, image and colors, so one instance serves all columns.
     */
    PrefLabelProvider prov;

    /**
     * @param prov the label provider giving texts, images and colors
     */
    public PrefCellProvider(PrefLabelProvider prov) {
        this.prov = prov;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.viewers.CellLabelProvider#update(org.eclipse.jface.viewers.ViewerCell)
     */
    @Override
    public void update(ViewerCell cell) {
        Object element = cell.getElement();
        // The column index selects what the label provider returns for this cell.
        int index = cell.getColumnIndex();

        cell.setText(prov.getColumnText(element, index));

        cell.setImage(prov.getColumnImage(element, index));

        // Colors depend only on the element, so a whole row shares one background.
        cell.setBackground(prov.getBackground(element));
        cell.setForeground(prov.getForeground(element));

    }
}
