package com.brirovo.ride;

import java.util.Collections;
import java.util.Map;

/**
 * 路线真实坐标（路线 id → 逗号分隔的纬度 / 经度，单位度）。
 *
 * This project has no recorded coordinates for its routes, so both maps are empty and every
 * route takes the deterministic synthetic track that Data.buildGeometry makes from its seed.
 */
final class RouteGeom {
    private RouteGeom() {}

    static final Map<String, String> LAT_S = Collections.emptyMap();
    static final Map<String, String> LNG_S = Collections.emptyMap();
}
