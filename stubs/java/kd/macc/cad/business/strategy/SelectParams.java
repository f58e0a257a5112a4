// Stand-in of another module's field picker parameters.
package kd.macc.cad.business.strategy;

import java.util.HashMap;
import java.util.Map;

public class SelectParams {
    private String jsonTree;

    public void setJsonTree(String jsonTree) {
        this.jsonTree = jsonTree;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("jsonTree", jsonTree);
        return map;
    }
}
