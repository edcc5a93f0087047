/*
 * SharepointItem subtype that only reports "User" as its type.
 */
package crawler.common.sharepoint.wrapper;

public class User extends SharepointItem {

    @Override
    public String type() {
        return "User";
    }
}
