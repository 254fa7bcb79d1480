package org.belbera.yaac.osm;

/**
 * A member of an OpenStreetMap Relation.
 */
public class Member
{
    /** OpenStreetMap ID of the member */
    public long ref;
    /** role of the member in the Relation, or null */
    public String role;
    /** kind of member: "node", "way" or "relation" */
    public String type;

    /**
     * Create an empty Member.
     */
    public Member()
    {
        super();
    }
}
