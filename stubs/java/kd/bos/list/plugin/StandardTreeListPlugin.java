// Stand-in of the host platform's standard tree list plug-in base.
package kd.bos.list.plugin;

public class StandardTreeListPlugin extends AbstractListPlugin {
}
