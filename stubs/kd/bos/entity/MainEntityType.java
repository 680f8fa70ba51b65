// Stand-in for the platform's main (bill / base-data) entity type (the real platform is not here).
package kd.bos.entity;

public class MainEntityType extends EntityType {
    public MainEntityType(String name) {
        super(name);
    }
}
