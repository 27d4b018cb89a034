/*
 * Stand-in for the shortened b.a.y (its real name is not known): the viewability tracker's static
 * stop call, made when an ad's tracking is killed. No tracker runs here, so there is nothing to stop.
 */
package b.a;

public class y {
    public static void a() {
    }
}
