package androidx.lifecycle.runtime;

/**
 * R class containing only the package's resource identifiers.
 */
public final class R {
    private R() { /* This file is only for resource IDs. */ }

    /**
     * R.id containing the package's ID resources.
     */
    public static final class id {
        private id() { /* This file is only for resource IDs. */ }

        public static int view_tree_lifecycle_owner = 2131365506;
    }
}
