// Stand-in of another mod's API (Valkyrien Skies): the ships of a level, searchable by id.
package org.valkyrienskies.core.api.ships;

import java.util.ArrayList;

public class QueryableShipData extends ArrayList<Ship> {
    public Ship getById(long id) {
        for (Ship s : this) if (s.getId() == id) return s;
        return null;
    }
}
