package com.garvato.subversion.impl.engine.preferencesversion;

import com.garvato.modelio.api.mdac.IParameterModel;

/**
 * Model object for a parameter.
 */
class PrefParamModel {

    private IParameterModel param;
    private String value;
    /**
     * Starts false for every parameter; only setChecked changes it.
     */
    private boolean checked;

    /**
     * @param checked the checked to set
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Constructor.
     * @param parameterValue the current value of the parameter
     */
    public PrefParamModel(IParameterModel p, String parameterValue) {
        this.param = p;
        // Snapshot of the configured value at construction time.
        this.value = parameterValue;
        this.checked = false;
    }

    /**
     * @return the label
     */
    public String getLabel() {
        return param.getLabel();
    }

    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }

    /**
     * @return the checked
     */
    public boolean isChecked() {
        return checked;
    }

}
