// Stand-in for the platform's database route (the real platform is not here); the name is kept but every route is the one in-process SQL database.
package kd.bos.db;

public class DBRoute {

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
