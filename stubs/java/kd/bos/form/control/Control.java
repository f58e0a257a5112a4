// Stand-in of the host platform's control: a keyed part of a form view.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {
    private String key;
    private IFormView view;

    public String getKey() {
        return key;
    }

    public IFormView getView() {
        return view;
    }

    /** Called by the stand-in form runtime when it builds the view. */
    public void bind(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }
}
