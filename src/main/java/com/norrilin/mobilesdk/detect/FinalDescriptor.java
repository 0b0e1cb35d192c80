package com.norrilin.mobilesdk.detect;

/**
 * Describes a custom layout to show as the final (hold steady) message in place of the default
 * text view.
 */
public class FinalDescriptor {
    /**
     * Layout resource ID of the view that is inflated as the final message.
     * This parameter must be specified! Otherwise {@link IllegalArgumentException}
     * will be thrown when it is attempted to use it.
     */
    private Integer idLayout;

    /**
     * Null until setIdLayout is called, since the field is an unset Integer.
     */
    public Integer getIdLayout() {
        return idLayout;
    }

    public void setIdLayout(Integer idLayout) {
        this.idLayout = idLayout;
    }
}
