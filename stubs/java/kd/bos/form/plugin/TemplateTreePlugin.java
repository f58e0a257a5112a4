// Stand-in of the host platform's tree list plug-in base.
package kd.bos.form.plugin;

import kd.bos.list.plugin.AbstractListPlugin;

public class TemplateTreePlugin extends AbstractListPlugin {
}
