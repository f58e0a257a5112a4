// Stand-in of the host platform's bill plug-in marker.
package kd.bos.bill;

public interface IBillPlugin {
}
