/*
 * A Realm model keyed by a created string that holds one latitude and longitude pair. It uses
 * RealmModel with @RealmClass instead of extending RealmObject. The constructor fills in an empty
 * key and zero for both coordinates.
 */
package com.brireto.realm;

import io.realm.RealmModel;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

@RealmClass
public class RouteBackReference implements RealmModel {
    public RouteBackReference(){
        this.setCreated("");
        this.setRouteBackLat(0d);
        this.setRouteBackLong(0d);
    }

    @PrimaryKey
    private String created;
    private double routeBackLat;
    private double routeBackLong;

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public double getRouteBackLat() {
        return routeBackLat;
    }

    public void setRouteBackLat(double routeBackLat) {
        this.routeBackLat = routeBackLat;
    }

    public double getRouteBackLong() {
        return routeBackLong;
    }

    public void setRouteBackLong(double routeBackLong) {
        this.routeBackLong = routeBackLong;
    }
}
