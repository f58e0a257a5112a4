// Stand-in of the host platform's clickable control.
package kd.bos.form.control.events;

public interface ISuportClick {
    void addClickListener(ClickListener listener);
}
