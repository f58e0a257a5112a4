// Stand-in of the host platform's label.
package kd.bos.form.control;

public class Label extends Control {
    private String text = "";

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
