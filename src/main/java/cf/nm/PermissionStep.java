/*
 * Requests any missing permissions and stops there, or advances at once when all of them are
 * granted.
 */
package cf.nm;

import java.util.List;

public class PermissionStep implements LaunchStep {
    @Override
    public void process(ActivityAssist assist) {
        List<String> permissions = PermissionChecker.checkSelfPermission(assist.getActivity());
        if (permissions.size() > 0) {
            // Does not call next(): the launch goes on only when the permission result arrives.
            PermissionChecker.requestPermission(assist.getActivity(), permissions);
        } else {
            assist.next();
        }
    }
}
