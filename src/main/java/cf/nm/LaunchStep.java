/*
 * One stage of the launch, run against the shared ActivityAssist.
 */
package cf.nm;

public interface LaunchStep {
    void process(ActivityAssist assist);
}
