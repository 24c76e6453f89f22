/*
 * Checks which candidate packages, apart from the one skipped by name, are installed on the
 * device, and stores the answer in a static array. The check runs once under a class-wide lock.
 * After that, every instance gets the same cached array for as long as the process lives, even if
 * apps are later installed or removed.
 */
package app.provider;

import android.content.Context;

import app.device.DeviceInfo;

import java.util.ArrayList;

public class ExistingAppFinder {

    public static final String[] candidatePackages = {"org.myworkouts", "org.myworkouts.next", "com.jdoe.myworkouts.edge"};

    public final Context context;


    public ExistingAppFinder(Context context)
    {
        this.context = context;
    }


    public static String[] installedCache;
    public String[] findInstalled()
    {
        synchronized (ExistingAppFinder.class) {
            if (installedCache == null) {
                final String[] viableCandidates; {
                    // The array is one shorter than candidatePackages because exactly one entry is
                    // skipped; with three candidates, two are checked.
                    final String[] packages = new String[candidatePackages.length - 1];

                    for (int p=0, target=0; p < candidatePackages.length && target < packages.length; p++) {
                        final String pkg = candidatePackages[p];
                        if (!pkg.equals("org.myworkouts")) {
                            packages[target++] = pkg;
                        }
                    }

                    viableCandidates = packages;
                }

                final ArrayList<String> found = new ArrayList<String>(viableCandidates.length);
                for (int p=0; p < viableCandidates.length; p++) {
                    String pkg = viableCandidates[p];
                    if (DeviceInfo.isPackageInstalled(context, pkg))
                        found.add(pkg);
                }
                // The cache is set even when nothing is found, so an empty result is not rechecked
                // later.
                installedCache = found.toArray(new String[found.size()]);
            }

            return installedCache;
        }
    }
}
