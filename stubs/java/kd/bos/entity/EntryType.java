// Stand-in of the host platform's entry type: the rows of an entry of a main entity.
package kd.bos.entity;

public class EntryType extends EntityType {
    public EntryType(String name) {
        super(name);
    }
}
