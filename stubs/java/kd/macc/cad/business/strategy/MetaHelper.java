// Stand-in of another module's field tree: header fields and entries with their fields (as entry.field), kept by the strategy.
package kd.macc.cad.business.strategy;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

public class MetaHelper {
    private final IColsSelectStrategy strategy;
    private final MainEntityType type;

    public MetaHelper(IColsSelectStrategy strategy, MainEntityType type) {
        this.strategy = strategy;
        this.type = type;
    }

    public TreeNode buildTree() {
        TreeNode root = new TreeNode(null, type.getName(), type.getDisplayName().toString());
        addFields(root, type, "");
        for (EntityType entity : type.getAllEntities().values()) {
            if (entity instanceof EntryType && strategy.filterEntryPro((EntryType) entity)) {
                TreeNode node = new TreeNode(root.getId(), entity.getName(), entity.getDisplayName().toString());
                addFields(node, entity, entity.getName() + ".");
                root.getChildren().add(node);
            }
        }
        return root;
    }

    private void addFields(TreeNode parent, EntityType owner, String prefix) {
        for (IDataEntityProperty p : owner.getProperties()) {
            if (!(p instanceof EntryProp) && !"id".equals(p.getName()) && !"seq".equals(p.getName()) && strategy.filterPro(p)) {
                parent.getChildren().add(new TreeNode(parent.getId(), prefix + p.getName(), p.getDisplayName().toString()));
            }
        }
    }
}
