// Stand-in of another module's field tree: header fields and entries with their fields (as entry.field), kept by the strategy.
package kd.macc.cad.business.strategy;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

public class MetaHelper {
    private final IColsSelectStrategy strategy;
    private final MainEntityType type;

    public MetaHelper(IColsSelectStrategy strategy, MainEntityType type) {
        this.strategy = strategy;
        this.type = type;
    }

    public kd.bos.entity.tree.TreeNode buildTree() {
        kd.bos.entity.tree.TreeNode root = new kd.bos.entity.tree.TreeNode(null, type.getName(), type.getDisplayName().toString());
        addFields(root, type, "");
        for (EntityType entity : type.getAllEntities().values()) {
            if (entity instanceof EntryType && strategy.filterEntryPro((EntryType) entity)) {
                kd.bos.entity.tree.TreeNode node = new kd.bos.entity.tree.TreeNode(root.getId(), entity.getName(), entity.getDisplayName().toString());
                addFields(node, entity, entity.getName() + ".");
                root.getChildren().add(node);
            }
        }
        return root;
    }

    private void addFields(kd.bos.entity.tree.TreeNode parent, EntityType owner, String prefix) {
        for (IDataEntityProperty p : owner.getProperties()) {
            if (!(p instanceof EntryProp) && !"id".equals(p.getName()) && !"seq".equals(p.getName()) && strategy.filterPro(p)) {
                parent.getChildren().add(new kd.bos.entity.tree.TreeNode(parent.getId(), prefix + p.getName(), p.getDisplayName().toString()));
            }
        }
    }
}
