/*
 * Models a tree of directories holding Mapsforge map files, built either by scanning the file
 * system or by reading back a JSON description. Each node keeps a list of its map file entries and
 * a list of child nodes, and the count, size, presence, collect and sort methods all recurse
 * through the children. Both lists stay null until a first element is added, and every method
 * null-checks them rather than assuming an empty list. scan() fills a node from disk and keeps
 * only child directories that contain map files somewhere below them, so callers can call sort()
 * afterwards to order the tree by name.
 */
package app.maps.catalog;

import app.mapfiles.ScanProgressThrottle;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.map.reader.MapFile;

public class MapDirectory {
    public File directory;
    public MapDirectory parent;
    /**
     * Null when the directory has no kept child directories; fromJson and scan only create the
     * list on the first child.
     */
    public List<MapDirectory> subDirs;
    /**
     * Null when the directory holds no map files; same lazy creation as subDirs.
     */
    public List<MapFileEntry> files;

    public MapDirectory(File directory, MapDirectory parent) {
        this.directory = directory;
        this.parent = parent;
    }

    /**
     * Rebuilds one node and, recursively, all its children; the "directory" value is a name
     * resolved against parentDir, so the absolute path is rebuilt from the root passed in by the
     * caller.
     */
    public static MapDirectory fromJson(JSONObject json, File parentDir, MapDirectory parentMapDir) throws JSONException {
        File directory = new File(parentDir, json.getString("directory"));
        MapDirectory d = new MapDirectory(directory, parentMapDir);

        JSONArray filesObj = json.optJSONArray("files");
        if (filesObj != null && filesObj.length() > 0) {
            d.files = new ArrayList<>(filesObj.length());
            for (int i = 0; i < filesObj.length(); i++) {
                // Passing null makes fromJson create a fresh entry.
                MapFileEntry e = MapFileEntry.fromJson(filesObj.getJSONObject(i), null);
                // The JSON stores only the file name, so the File is rebuilt from this node's
                // directory.
                e.file = new File(directory, e.name);
                d.files.add(e);
            }
        }

        JSONArray subDirsObj = json.optJSONArray("subDirs");
        if (subDirsObj != null && subDirsObj.length() > 0) {
            d.subDirs = new ArrayList<>(subDirsObj.length());
            for (int i = 0; i < subDirsObj.length(); i++) {
                JSONObject dirJson = subDirsObj.getJSONObject(i);
                // This node's directory becomes the child's base path and this node its parent.
                d.subDirs.add(MapDirectory.fromJson(dirJson, directory, d));
            }
        }

        return d;
    }

    /**
     * Appends depth-first: this directory's files come before those of its children, in list
     * order.
     */
    public final void collectFiles(List<MapFileEntry> allFiles) {
        if (files != null)
            allFiles.addAll(files);
        if (subDirs != null) {
            for (MapDirectory dir : subDirs)
                dir.collectFiles(allFiles);
        }
    }

    public int countFiles() {
        int count = 0;
        if (subDirs != null && subDirs.size() > 0) {
            for (MapDirectory d : subDirs)
                count += d.countFiles();
        }
        if (files != null)
            count += files.size();
        return count;
    }

    /**
     * Sums the sizes stored in the entries, which come from the map headers or JSON, not from the
     * disk.
     */
    public long totalSize() {
        long size = 0;
        if (subDirs != null && subDirs.size() > 0) {
            for (MapDirectory d : subDirs)
                size += d.totalSize();
        }
        if (files != null) {
            for (MapFileEntry entry : files)
                size += entry.size;
        }
        return size;
    }
    /**
     * True if this node or any descendant has at least one map file entry.
     */
    public boolean hasMapFiles() {
        if (subDirs != null && subDirs.size() > 0) {
            for (MapDirectory d : subDirs) {
                if (d.hasMapFiles())
                    return true;
            }
        }
        return files != null && files.size() > 0;
    }

    /**
     * scanListener must be a ScanProgressThrottle or null, because it is cast to that class to
     * update counters and read the running flag.
     */
    public void scan(ScanListener scanListener, boolean quiet) {
        File[] entries = directory.listFiles(new FileFilter() {
            @Override public boolean accept(File f) {
                // Keeps directories for recursion and files ending in ".map"; the suffix check is
                // case-sensitive.
                return f.isDirectory() || f.getName().endsWith(".map");
            }
        });
        // listFiles returns null when the path is not a directory or cannot be read, so such a
        // node stays empty.
        if (entries == null)
            return;
        for (File entry : entries) {
            MapFileEntry mapFile = null;

            if (entry.isDirectory()) {
                // progress
                if (scanListener != null) {
                    ((ScanProgressThrottle)scanListener).scanTask.progress.fileCount++;
                    ((ScanProgressThrottle)scanListener).onProgress(false);
                }

                MapDirectory mapDir = new MapDirectory(entry, this);
                mapDir.scan(scanListener, quiet);
                // Child directories with no map files anywhere below them are dropped from the
                // tree.
                if (mapDir.hasMapFiles()) {
                    if (subDirs == null)
                        subDirs = new ArrayList<>();
                    subDirs.add(mapDir);
                }
            } else {
                MapFile mapDb = null;
                try {
                    // Opening the file reads its header; any exception here marks the file as
                    // invalid and it is skipped.
                    mapDb = new MapFile(entry);
                    mapFile = MapFileEntry.fromMapFile(entry, mapDb);
                } catch (Exception e) {
                    if (!quiet) {
                        System.out.println("not a valid file: " + entry.getAbsolutePath() + " e=" + e);
                    }
                    mapFile = null;
                } finally {
                    // close() runs on every MapFile that was constructed, on success or failure, and
                    // anything it throws is ignored.
                    if (mapDb != null) {
                        try {
                            mapDb.close();
                        } catch (Exception ee) {
                        }
                    }
                }

                if (mapFile != null) {
                    if (files == null)
                        files = new ArrayList<>();
                    files.add(mapFile);
                }

                // progress
                if (mapFile != null && scanListener != null) {
                    ((ScanProgressThrottle)scanListener).scanTask.progress.mapCount++;
                    ((ScanProgressThrottle)scanListener).onProgress(true);
                }
            }
            // stop when the scan task is no longer running
            if (scanListener != null && !((ScanProgressThrottle)scanListener).scanTask.running)
                break;
        }
    }

    /**
     * Sorts children before this level, by plain String.compareTo, so upper case sorts first:
     * "Zurich.map" comes before "alps.map".
     */
    public void sort() {
        if (subDirs != null) {
            for (MapDirectory d : subDirs) {
                d.sort();
            }
            Collections.sort(subDirs, new Comparator<MapDirectory>() {
                @Override public int compare(MapDirectory o1, MapDirectory o2) {
                    return o1.directory.getName().compareTo(o2.directory.getName());
                }
            });
        }
        if (files != null) {
            Collections.sort(files, new Comparator<MapFileEntry>() {
                @Override public int compare(MapFileEntry o1, MapFileEntry o2) {
                    return o1.name.compareTo(o2.name);
                }
            });
        }
    }

}
