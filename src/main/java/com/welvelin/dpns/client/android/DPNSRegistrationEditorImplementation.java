/*
 * Collects pending registration changes (push flag, in-app flag, and tags added, removed or
 * replaced) and applies them to the stored preferences on commit. Setter methods return the editor
 * so calls can be chained. commit first snapshots the previous local state, then writes the new
 * values, then queues a DPNSSynchronizationOfChangeTask with that snapshot. The listener is passed
 * on to the executor.
 */
package com.welvelin.dpns.client.android;

import android.content.Context;
import android.util.Log;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class DPNSRegistrationEditorImplementation implements DPNSRegistrationEditor {

    private final Context context;
    private final DPNSPreferences preferences;
    /**
     * Null means no change was requested, and commit then leaves the stored value alone.
     */
    private Boolean pushEnabled;
    private Boolean inAppEnabled;
    private final Set<String> tagsToAdd;
    private final Set<String> tagsToRemove;
    /**
     * Null unless setTags was called. When set, it replaces the stored tags as the base that
     * additions and removals are applied to.
     */
    private Set<String> tagsToSet;

    DPNSRegistrationEditorImplementation(
            final Context context,
            final DPNSPreferences preferences) {
        tagsToAdd = new HashSet<>();
        tagsToRemove = new HashSet<>();
        this.preferences = preferences;
        this.context = context;
    }

    @Override
    public DPNSRegistrationEditorImplementation enablePush() {
        pushEnabled = true;

        return this;
    }

    @Override
    public DPNSRegistrationEditorImplementation disablePush() {
        pushEnabled = false;

        return this;
    }

    @Override
    public DPNSRegistrationEditor setInAppEnabled(final boolean enabled) {
        inAppEnabled = enabled;

        return this;
    }

    @Override
    public DPNSRegistrationEditorImplementation addTag(final String tag)
            throws DPNSTagNameTooLongException {
        if (tag == null) {
            warn("The tag is null, not adding");
        } else {
            validateTag(tag);

            // Moving the tag between the two sets makes the last call win. For example,
            // removeTag("a") followed by addTag("a") ends with "a" added.
            if (tagsToRemove.contains(tag)) {
                tagsToRemove.remove(tag);
            }
            tagsToAdd.add(tag);
        }

        return this;
    }

    @Override
    public DPNSRegistrationEditorImplementation removeTag(final String tag) {
        if (tag == null) {
            warn("The tag is null, not removing");
        } else {
            if (tagsToAdd.contains(tag)) {
                tagsToAdd.remove(tag);
            }
            tagsToRemove.add(tag);
        }

        return this;
    }

    @Override
    public DPNSRegistrationEditorImplementation setTags(final Set<String> tags)
            throws DPNSTagNameTooLongException {
        if (tags == null) {
            warn("The tags argument is null, not replacing");
        } else {
            //checking the too long names here as well, for consistency.
            for (final String tag : tags) {
                // Every tag is validated before anything is cleared, so one over-long tag leaves
                // the editor unchanged.
                validateTag(tag);
            }
            tagsToAdd.clear();
            tagsToRemove.clear();
            // Later addTag and removeTag calls still apply on top of this replacement set.
            tagsToSet = new HashSet<>(tags);
        }

        return this;
    }

    @Override
    public void commit() {
        commit(null);
    }

    @Override
    public void commit(final DPNSTaskListener listener) {
        // Locks on the shared preferences instance, so concurrent commits cannot interleave their
        // snapshot and writes.
        synchronized (preferences) {
            //updating the local settings
            final boolean oldPushEnabledOnLocalUnchanged = preferences.isPushEnabled();
            final boolean oldInAppEnabledOnLocalUnchanged = preferences.isInAppEnabled();
            final Set<String> oldTagsOnLocalUnchanged = preferences.getTags();
            final DPNSQuietTime oldQuietTimeOnLocalUnchanged = preferences.getQuietTime();
            if (pushEnabled != null) {
                debug("Persisting change: ", pushEnabled ? "enabling push" : "disabling push");
                preferences.setPushEnabled(pushEnabled);
            }
            if (inAppEnabled != null) {
                debug("Persisting change: ", inAppEnabled ? "enabling in-app" : "disabling in-app");
                preferences.setInAppEnabled(inAppEnabled);
            }
            final Set<String> changedTags;
            if (tagsToSet != null) {
                debug("Persisting change: ", "setting tags", tagsToSet);
                changedTags = tagsToSet;
            } else {
                changedTags = new HashSet<>(preferences.getTags());
            }

            // For example, stored tags {a, b} with "c" added and "a" removed become {b, c}. A tag
            // is never in both pending sets, so the order of these two steps only matters against
            // the base set.
            if (!tagsToAdd.isEmpty()) {
                debug("Persisting change: ", "adding tags", tagsToAdd);
                changedTags.addAll(tagsToAdd);
            }
            if (!tagsToRemove.isEmpty()) {
                debug("Persisting change: ", "removing tags", tagsToRemove);
                changedTags.removeAll(tagsToRemove);
            }
            preferences.setTags(changedTags);

            // synchronizing the change against the previous local state
            DPNSExecutor.getInstance().executeTaskConditionallyAfterConfigUpdate(context, preferences, () -> {
                // Failures are logged and rethrown unchecked, so the executor tells the listener.
                try {
                    new DPNSSynchronizationOfChangeTask(context, preferences,
                            oldPushEnabledOnLocalUnchanged,
                            oldInAppEnabledOnLocalUnchanged,
                            oldTagsOnLocalUnchanged,
                            oldQuietTimeOnLocalUnchanged).call();
                } catch (final DPNSException e) {
                    if (DPNSLog.LOG_ENABLED) {
                        Log.e("DPNS", "Failed to run SynchronizationOfChangeTask", e);
                    }
                    // Wrapping in an unchecked exception lets the failure leave the lambda, which
                    // cannot throw the checked DPNSException.
                    throw new RuntimeException(e);
                }
            }, null, listener);
        }
    }

    static void validateTag(final String tag)
            throws DPNSTagNameTooLongException {
        // Names of up to 191 characters are accepted, and 192 or more throw. Callers must rule out
        // null first.
        if (tag.length() > 191) {
            throw new DPNSTagNameTooLongException(tag, 191);
        }
    }

    private static void warn(final String message) {
        if (DPNSLog.LOG_ENABLED) {
            Log.w("DPNS", message);
        }
    }

    private static void debug(
            final String prefix,
            final String operation,
            final Collection<String> tags) {
        if (DPNSLog.LOG_ENABLED) {
            final StringBuilder message = new StringBuilder();
            message.append(prefix).append(operation);

            // Tags are joined with ", " after a colon. An empty or null collection logs only the
            // prefix and the operation.
            if (tags != null && !tags.isEmpty()) {
                message.append(": ");
                final Iterator<String> it = tags.iterator();
                message.append(it.next());
                while (it.hasNext()) {
                    message.append(", ");
                    message.append(it.next());
                }
            }

            Log.d("DPNS", message.toString());
        }
    }

    private static void debug(
            final String prefix,
            final String operation) {
        debug(prefix, operation, null);
    }
}
