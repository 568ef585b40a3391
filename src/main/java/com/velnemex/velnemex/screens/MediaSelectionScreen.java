/*
 * Lets the user browse device folders for photos and mp4 videos in a two-column grid and pick one,
 * which is then handed to a video trimming screen or the photo editing screen. onCreateView reads
 * the arguments, picks a starting folder and builds the spinner, the grid and a Picasso instance
 * with two custom request handlers. After media permission is granted, getMedia fills the spinner
 * and grid. GridAdapter.setDirectory rebuilds its file list on a background task: either a
 * recursive scan for folders holding media, or one folder's media files, newest first. Binding
 * loads thumbnails through "imgthumb:" and "video:" URIs and checks each holder's path so late
 * results never land on a rebound row. The grid's list is guarded by the adapter's monitor, and
 * pending thumbnail ids are guarded by their own list.
 */
package com.velnemex.velnemex.screens;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSFragment;
import com.velnemex.velnemex.photo.PhotoAspectRatio;
import com.velnemex.velnemex.sportfx.SportFxWorkingStateMgr;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MediaSelectionScreen extends SSFragment {
    private final String TAG = MediaSelectionScreen.class.getSimpleName();

    /**
     * Request code used so onRequestPermissionsResult only reacts to the media permission request
     * made in onCreateView.
     */
    private static final int PERMISSIONS_REQUEST_MEDIA = 104;

    private LinearLayout rootView;
    private Spinner directorySpinner;
    private DirectoryAdapter directoryAdapter;
    private RecyclerView gridView;
    private GridAdapter gridAdapter;

    /**
     * Null means the grid shows the top-level list of folders that hold media; otherwise it shows
     * the media files directly inside this folder. Folder taps set it, and back presses and
     * spinner position 0 clear it.
     */
    private File currentDir;

    /**
     * Index of the _ID column in the image query, recorded by getMedia.
     */
    private int columnIndex;

    /**
     * View tags record which layout a recycled spinner view came from, so getView and
     * getDropDownView only reuse a view inflated from their own layout.
     */
    private final String DROPDOWN_TAG = "DROPDOWN";
    private final String NON_DROPDOWN_TAG = "NON_DROPDOWN";

    // Picture selection initialization data
    private int gameId;

    /**
     * Kept so updateGridView can scroll back to the first item whenever the listing changes.
     */
    private WrapGridLayoutManager layoutManager;
    /**
     * Passed on as "next" in the arguments of whichever screen the chosen file opens.
     */
    private AppScreen nextScreen;
    /**
     * When either flag is set, mp4 files are excluded from listings, and a chosen photo is sent
     * with a fixed aspect ratio: square for profile, 16:9 landscape for background.
     */
    private boolean profilePic;
    private boolean backgroundPic;

    public MediaSelectionScreen() {
    }

    /**
     * Case-insensitive test on the name alone. For example, "IMG_1.JPG" passes; "clip.MP4" passes
     * unless profilePic or backgroundPic is set; a null name fails.
     */
    private boolean isSupportedMediaFile(String fileName) {
        if(fileName == null)
            return false;

        String lowerCaseFileName = fileName.toLowerCase();

        // Album cover files are rejected before the extension test, so "folder.jpg" or
        // "AlbumArt_small.jpg" fails even though it ends in .jpg.
        if(lowerCaseFileName.equals("folder.jpg") ||
                lowerCaseFileName.equals("folder.jpeg") ||
                lowerCaseFileName.equals("folder.png") ||
                lowerCaseFileName.contains("albumart")) {

            return false;
        }

        if((profilePic || backgroundPic) && lowerCaseFileName.endsWith(".mp4")) {
            // profile and background photos do not accept video
            return false;
        }

        // Only these four extensions count as media; other image or video formats are never
        // listed.
        if(lowerCaseFileName.endsWith(".png") ||
                lowerCaseFileName.endsWith(".jpg") ||
                lowerCaseFileName.endsWith(".jpeg") ||
                lowerCaseFileName.endsWith(".mp4")) {
            return true;
        }
        return false;
    }

    /**
     * Parses the arguments as soon as they are set, so the fields are filled before onCreateView
     * runs.
     */
    @Override
    public void setArguments(Bundle arguments) {
        super.setArguments(arguments);

        handleArguments(arguments);
    }

    /**
     * Reads either the argument bundle or the saved state, because onSaveInstanceState writes the
     * same keys. A null bundle leaves every field as it was. A present bundle sets gameId to -1
     * when absent.
     */
    private void handleArguments(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            gameId = savedInstanceState.getInt("gameId", -1);
            nextScreen = savedInstanceState.getParcelable("next");
            profilePic = savedInstanceState.getBoolean("profile_pic", false);
            backgroundPic = savedInstanceState.getBoolean("background_pic", false);

            // Reset first so a missing, deleted or non-directory "dir" ends as null, which
            // onCreateView then replaces with the stored photo path.
            currentDir = null;

            String path = savedInstanceState.getString("dir");
            if(path != null) {
                try {
                    File file = new File(path);
                    if(file.exists() && file.isDirectory()) {
                        currentDir = file;
                    }
                }
                catch(Exception ex) {
                    // Ignore it
                }
            }
        }
    }

    /**
     * Returns the folder where photos and videos are stored
     */
    public static File getPhotoPath(Activity activity) {
        // The default is a VelneMex folder under the public Pictures directory. A folder saved by
        // setPhotoPath in the activity's private preferences overrides it, without checking that
        // the folder still exists.
        File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + File.separator + "VelneMex");
        if(activity != null) {
            SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                String path = preferences.getString(PREF_PHOTO_PATH, null);
                if(path != null)
                    directory = new File(path);
            }
        }
        return directory;
    }

    /**
     * Stores the folder a user last opened, so getPhotoPath reopens it next time. A null path
     * removes the preference, which restores the default folder. apply() writes asynchronously.
     */
    public static void setPhotoPath(Activity activity, File path) {
        if(activity != null) {
            SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    if(path == null)
                        editor.remove(PREF_PHOTO_PATH);
                    else
                        editor.putString(PREF_PHOTO_PATH, path.getAbsolutePath());
                    editor.apply();
                }
            }
        }
    }

    @Override
    public void setupActionBar() {
        // The action button is labelled Cancel, and actionButtonClicked pops this screen off the
        // back stack.
        SSActivity activity = getSSActivity();
        if (activity != null) {
            activity.resetOptionsMenu();
            activity.setActionVisible(true);
            activity.showActionBar();
            activity.setActionTitle("Cancel");
            activity.setActionBarTitle("Choose media");
            activity.invalidateOptionsMenu();
        }
    }

    @Override
    public void actionButtonClicked(View view) {
        SSActivity activity = getSSActivity();
        if (activity != null) {
            ScreenManager.popBackStack(activity);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The arguments and the open directory are saved. handleArguments reads them back.
        savedInstanceState.putInt("gameId", gameId);
        savedInstanceState.putParcelable("next", nextScreen);
        savedInstanceState.putBoolean("profile_pic", profilePic);
        savedInstanceState.putBoolean("background_pic", backgroundPic);
        // Written only when a folder is open; with no "dir" key, handleArguments leaves currentDir
        // null.
        if(currentDir != null) {
            savedInstanceState.putString("dir", currentDir.getAbsolutePath());
        }
    }

    /**
     * Set when a file, not a folder, is tapped; reset on each onCreateView.
     */
    private boolean itemClicked = false;
    private ImageRequestHandler imageRequestHandler;
    private VideoRequestHandler videoRequestHandler;

    /**
     * MediaStore thumbnail ids requested by ImageRequestHandler on Picasso's threads.
     * GridAdapter.setDirectory cancels and clears them all before relisting. Every access
     * synchronizes on this list.
     */
    private final List<Long> thumbnailIds = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Saved state, when present, overrides values taken from the arguments. On a first
        // creation it is null, so the argument values stay.
        handleArguments(savedInstanceState);

        itemClicked = false;

        // On a first open the grid shows the stored or default photo folder, not the top-level
        // folder list.
        if(currentDir == null) {
            currentDir = getPhotoPath(getActivity());
        }

        rootView = (LinearLayout)inflater.inflate(R.layout.media_selection_screen, container, false);

        directorySpinner = (Spinner)rootView.findViewById(R.id.directory_spinner);
        directoryAdapter = new DirectoryAdapter();
        directorySpinner.setAdapter(directoryAdapter);
        directorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position == 0) {
                    currentDir = null;
                    directoryAdapter.setDirectory(null);
                    updateGridView();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Two columns.
        layoutManager = new WrapGridLayoutManager(getActivity(), 2);

        gridView = (RecyclerView)rootView.findViewById(R.id.grid_view);
        gridView.setLayoutManager(layoutManager);
        gridAdapter = new GridAdapter();
        gridView.setAdapter(gridAdapter);

        videoRequestHandler = new VideoRequestHandler();
        imageRequestHandler = new ImageRequestHandler();

        // One Picasso instance per view lifetime carries both handlers, so "video:" and
        // "imgthumb:" URIs resolve through them. onDestroyView shuts it down and nulls it.
        picassoInstance = new Picasso.Builder(getActivity().getApplicationContext())
                .addRequestHandler(videoRequestHandler)
                .addRequestHandler(imageRequestHandler)
                .build();

        SSActivity activity = getSSActivity();
        if (activity != null) {
            boolean permissionGranted = false;

            // Android 13 and later use separate image and video read permissions, and both must be
            // granted. Older versions need READ_EXTERNAL_STORAGE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissionGranted = activity.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED && activity.checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED;
                if (permissionGranted == false) {
                    requestPermissions(new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}, PERMISSIONS_REQUEST_MEDIA);
                }
            } else {
                permissionGranted = activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                if (permissionGranted == false) {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_MEDIA);
                }
            }

            // When permission is missing, the listing waits for onRequestPermissionsResult
            // instead.
            if(permissionGranted) {
                getMedia();
            }
        }

        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        SSActivity activity = getSSActivity();
        if(activity != null) {
            if (requestCode == PERMISSIONS_REQUEST_MEDIA) {
                // Only the first grant result is examined.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getMedia();
                } else {
                    // Permission was denied.
                    // Create a pop up dialog telling the user that media access is needed
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.read_external_permission_failed_title);
                    builder.setMessage(R.string.read_external_permission_failed_message);
                    builder.setCancelable(true);
                    builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // On denial, dismissing the dialog clears the folder and leaves the
                            // screen through the activity's back handling.
                            currentDir = null;
                            dialog.cancel();
                            activity.onBackPressed();
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }
    }

    /**
     * The query only records the _ID column index and closes the cursor at once. The visible work
     * is refreshing the spinner and grid for currentDir, so this must run after the views exist.
     */
    private void getMedia() {
        // Query the media store for image ids
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = { MediaStore.Images.ImageColumns._ID };

        Context context = getActivity();
        ContentResolver contentResolver = context.getContentResolver();
        // The resolver may return null, in which case columnIndex stays unchanged.
        Cursor cursor = contentResolver.query(uri, projection, null, null, null);
        if(cursor != null) {
            columnIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            cursor.close();
        }

        updateSpinnerAdapter();
        updateGridView();
    }

    /**
     * Inside a folder, back returns to the top-level folder list and consumes the event. At the
     * top level it returns false, so normal back handling proceeds.
     */
    @Override
    public boolean onBackPressed() {
        if(currentDir == null) return false;

        currentDir = null;
        updateSpinnerAdapter();
        updateGridView();
        return true;
    }

    private Picasso picassoInstance;

    @Override
    public void onDestroyView() {
        // Callbacks posted after this point check picassoInstance for null before loading.
        super.onDestroyView();
        if(picassoInstance != null) {
            picassoInstance.shutdown();
            picassoInstance = null;
        }
    }

    /**
     * Position 1 is the entry for the open folder. Only selecting position 0, "Folders", triggers
     * the listener's return to the top level.
     */
    private void updateSpinnerAdapter() {
        directoryAdapter.setDirectory(currentDir);
        directorySpinner.setSelection(1);
    }

    /**
     * Scrolls first so the rebuilt list starts at the top; the grid adapter then reloads
     * asynchronously.
     */
    private void updateGridView() {
        if(layoutManager != null) {
            layoutManager.scrollToPosition(0);
        }
        gridAdapter.setDirectory(currentDir);
    }

    /**
     * Spinner used as a two-level breadcrumb: "Folders" at position 0, then the open folder's
     * name. items holds the titles, and files holds the matching File, null for "Folders".
     */
    private class DirectoryAdapter extends BaseAdapter {
        private final List<String> items = new ArrayList<String>();
        private final List<File> files = new ArrayList<File> ();

        public void clear() {
            items.clear();
            files.clear();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rebuilt from scratch on every folder change. The grid's recycled view pool is also
         * cleared so views bound to the previous listing are not reused.
         */
        public void setDirectory(File directory) {
            items.clear();

            items.add("Folders");
            files.add(null);

            if(directory != null) {
                items.add(directory.getName());
                files.add(directory);
            }

            gridView.getRecycledViewPool().clear();
            notifyDataSetChanged();
        }

        /**
         * A supplied view is reused only when its tag is DROPDOWN; otherwise a fresh
         * media_spinner_item view is inflated and tagged.
         */
        @Override
        public View getDropDownView(int position, View view, ViewGroup parent) {
            Activity activity = getActivity();
            if(activity == null) return null;

            if (view == null || view.getTag().toString().equals(DROPDOWN_TAG) == false) {
                view = activity.getLayoutInflater().inflate(R.layout.media_spinner_item, parent, false);
                view.setTag(DROPDOWN_TAG);
            }

            TextView title = (TextView)view.findViewById(android.R.id.text1);
            title.setText(getTitle(position));
            return view;
        }

        /**
         * Same reuse rule as the dropdown, but for the collapsed spinner view and its own layout
         * and tag.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            Activity activity = getActivity();
            if(activity == null) return null;

            if (view == null || view.getTag().toString().equals(NON_DROPDOWN_TAG) == false) {
                view = activity.getLayoutInflater().inflate(R.layout.media_spinner_view, parent, false);
                view.setTag(NON_DROPDOWN_TAG);
            }

            TextView title = (TextView) view.findViewById(android.R.id.text1);
            title.setText(getTitle(position));

            return view;
        }

        /**
         * An out-of-range position yields an empty title instead of an exception.
         */
        private String getTitle(int position) {
            if(position >= 0 && position < items.size()) {
               return items.get(position);
            }

            return "";
        }
    }

    /**
     * Grid of File items: folders in the top-level listing, or media files inside one folder. The
     * files list is rebuilt on a background thread and read by the UI thread, so every access
     * synchronizes on the adapter.
     */
    private class GridAdapter extends RecyclerView.Adapter<MediaItemViewHolder> {
        /**
         * Shows the loading screen, waits 500 ms, then runs a background task. The task cancels
         * pending thumbnail requests, rebuilds the list and returns to the UI thread to hide the
         * loading screen and notify the grid.
         */
        public void setDirectory(File directory) {
            SSActivity activity = getSSActivity();
            if(activity == null) return;

            activity.showLoadingScreen(true);

            gridView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new AsyncTask<Void, Void, Void> () {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            // Requests from the previous listing are cancelled before the new
                            // scan, since their thumbnails will no longer be shown.
                            synchronized (thumbnailIds) {
                                if (activity != null) {
                                    ContentResolver contentResolver = activity.getContentResolver();
                                    for (Long id : thumbnailIds) {
                                        MediaStore.Images.Thumbnails.cancelThumbnailRequest(contentResolver, id);
                                    }
                                }
                                thumbnailIds.clear();
                            }

                            // Refresh the photos and videos list here
                            synchronized (GridAdapter.this) {
                                files.clear();
                            }

                            // Null selects the recursive folder scan; otherwise only the given
                            // folder's files are listed.
                            if (directory == null) {
                                addTopLevelDirectories();
                            } else {
                                addDirectory(directory);
                            }

                            // The notification must run on the UI thread, which the RecyclerView
                            // requires.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.showLoadingScreen(false);

                                    gridView.getRecycledViewPool().clear();
                                    notifyDataSetChanged();
                                }
                            });
                            return null;
                        }
                    }.execute();
                }
            }, 500);
        }

        /**
         * Replaced wholesale by addTopLevelDirectories, so readers must take the adapter lock
         * rather than hold a reference.
         */
        private List<File> files;

        public GridAdapter () {
            synchronized (this) {
                files = new ArrayList<File>();
            }
        }

        /**
         * Scans the public Pictures, DCIM and Downloads folders, the external storage root and the
         * folder in the SECONDARY_STORAGE environment variable. The root scan also reaches the
         * public folders, so the same folder can be found twice; duplicates are removed below.
         * When SECONDARY_STORAGE is unset, new File(null) throws, and the catch skips that root.
         */
        void addTopLevelDirectories() {
            // Support primary, secondary and sd cards
            addTopLevelDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
            addTopLevelDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
            addTopLevelDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
            try {
                addTopLevelDirectory(new File(Environment.getExternalStorageDirectory().getAbsolutePath()));
            }
            catch(Exception ex) {
                // Nothing to do here
            }
            try {
                addTopLevelDirectory(new File(System.getenv("SECONDARY_STORAGE")));
            }
            catch(Exception ex) {
                // Nothing to do here
            }
            // Keeps only folders holding at least one media file directly inside, then sorts by
            // folder name rather than full path, so same-named folders from different roots sit
            // together.
            synchronized (this) {
                // Remove any at the top level that have no photos or videos
                Iterator<File> iterator = files.iterator();
                while (iterator.hasNext()) {
                    File file = iterator.next();
                    if (file != null && !hasMediaFiles(file)) {
                        iterator.remove();
                    }
                }

                Collections.sort(files, new Comparator<File>() {
                    public int compare(File file1, File file2) {
                        return file1.getName().compareTo(file2.getName());
                    }
                });
                // Removes duplicates by File.equals, which compares paths, keeping the first
                // occurrence. For example, DCIM/Camera found through both the DCIM root and the
                // storage root appears once. contains() makes this quadratic in the folder count.
                iterator = files.iterator();
                List<File> newList = new ArrayList<>();
                while (iterator.hasNext()) {
                    File file = iterator.next();
                    if (newList.contains(file) == false) {
                        newList.add(file);
                    }
                }
                files = newList;
            }
        }

        /**
         * Looks only at direct children, never subfolders, and returns true on the first match.
         * The rules are those of isSupportedMediaFile: cover art is skipped, and mp4 files are
         * skipped for profile or background pictures. A folder holding only folder.jpg counts as
         * empty, and an unreadable folder, where listFiles gives null, returns false.
         */
        boolean hasMediaFiles(File folder) {
            boolean containsMediaFiles = false;
            File[] filelist = folder.listFiles();
            if(filelist != null && filelist.length > 0) {
                for(File file : filelist) {
                    String fileName = file.getName().toLowerCase();
                    if(fileName.equals("folder.jpg") ||
                            fileName.equals("folder.jpeg") ||
                            fileName.equals("folder.png") ||
                            fileName.contains("albumart")) {
                    }
                    else {
                        if((profilePic || backgroundPic) && fileName.endsWith(".mp4")) {
                            continue;
                        }

                        if (fileName.endsWith(".png") ||
                                fileName.endsWith(".jpg") ||
                                fileName.endsWith(".jpeg") ||
                                fileName.endsWith(".mp4")) {
                            return true;
                        }
                    }
                }
            }
            return containsMediaFiles;
        }

        /**
         * Depth-first walk that adds each visited folder holding media directly inside and
         * recurses into every non-hidden subfolder. Names starting with "." are skipped. A
         * .nomedia marker excludes that folder and its whole subtree.
         */
        void addTopLevelDirectory(final File directory) {
            if(directory == null || directory.exists() == false) return;

            File[] innerDirs = directory.listFiles(new FileFilter() {
                public boolean accept(File pathname) {
                    String name = pathname.getName();
                    if (pathname.isDirectory() && !name.startsWith(".")) {
                        return true;
                    }
                    return false;
                }
            });

            // A marked folder returns before adding itself or descending, although its subfolders
            // were already listed.
            if(hasNoMedia(directory) == true) return;

            if(hasMediaFiles(directory)) {
                synchronized (this) {
                    files.add(directory);
                }
            }

            if (innerDirs != null) {
                for (int i = 0; i < innerDirs.length; i++) {
                    if (hasNoMedia(innerDirs[i]) == false) {
                        addTopLevelDirectory(innerDirs[i]);
                    }
                }
            }
        }

        /**
         * Returns true if this directory has been marked with a no media file
         */
        boolean hasNoMedia(File directory) {
            // Any error while building or testing the path is treated as an unmarked folder.
            try {
                File nomedia = new File(directory.getAbsolutePath() + File.separator + ".nomedia");
                if(nomedia.exists()) return true;
            }
            catch(Exception ex) {
                // Nothing to do here
            }
            return false;
        }

        /**
         * Lists only the direct children of the folder, rejecting subdirectories, then applies
         * isSupportedMediaFile to each name.
         */
        void addDirectory(File directory) {
            // Support picture and video types
            File[] mediaFiles = directory.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String filename) {
                            try {
                                File file = new File(dir.getAbsolutePath() + File.separator + filename);
                                if (file.exists() && file.isDirectory()) {
                                    return false;
                                }
                            }
                            catch (Exception ex) {
                                // Continue on accepting
                            }
                            return isSupportedMediaFile(filename);
                        }
                    }
            );

            // Sort them newest first
            if(mediaFiles != null) {
                Arrays.sort(mediaFiles, new Comparator<File>() {
                    public int compare(File o1, File o2) {
                        // Comparing o2 against o1 reverses the order. For example, files modified
                        // at times 100 and 200 are listed with 200 first.
                        return Long.valueOf(o2.lastModified()).compareTo(o1.lastModified());
                    }
                });
            }

            // Add to the global list
            synchronized (this) {
                // listFiles returns null for an unreadable folder, in which case nothing is added
                // and the grid stays empty.
                if (files != null && mediaFiles != null) {
                    List<File> newPhotos = Arrays.asList(mediaFiles);
                    if (newPhotos != null) {
                        files.addAll(newPhotos);
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            // Read under the lock because the background rebuild may be replacing files at the
            // same moment.
            synchronized (this) {
                return files != null ? files.size() : 0;
            }
        }

        @Override
        public MediaItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = (View)inflater.inflate(R.layout.media_selection_item, parent, false);
            MediaItemViewHolder holder = new MediaItemViewHolder(itemView);
            return holder;
        }

        /**
         * Simple dialog with a single OK button that only dismisses it; used for videos rejected
         * on tap.
         */
        void videoFailureAlert(String title, String text) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title);
            builder.setMessage(text);
            builder.setCancelable(true);

            builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }

        /**
         * The holder's path is the identity check for every asynchronous callback: a result is
         * applied only if the holder still shows the file it was started for. Folders show their
         * newest media file, videos show a duration label and a frame, and images load directly.
         */
        @Override
        public void onBindViewHolder(MediaItemViewHolder holder, int position) {
            SSActivity activity = getSSActivity();

            boolean invisified = false;

            // Checked twice: the first check exits early, and the second repeats the bound test
            // under the lock because the list may have been replaced in between.
            synchronized (this) {
                if (files == null || files.size() <= position) {
                    invisified = true;
                }
            }

            if(activity == null || invisified) return;

            File localFile = null;
            final String finalPath;
            synchronized (this) {
                if (files == null || files.size() <= position) return;
                localFile = files.get(position);
                finalPath = localFile.getAbsolutePath();
            }
            // Records the file this holder now shows; earlier callbacks compare against it and
            // ignore themselves once it changes.
            holder.path = finalPath;

            // Cancels the previous item's load so its bitmap cannot arrive after rebinding.
            if(holder.target != null)
                picassoInstance.cancelRequest(holder.target);

            holder.thumbnailView.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_image));
            // The target is kept in the holder so it stays reachable for the duration of Picasso's
            // load.
            holder.target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                    if (holder.path != null && holder.path.equals(finalPath)) {
                        holder.thumbnailView.setAdjustViewBounds(true);
                        holder.thumbnailView.setImageBitmap(bitmap);
                    }
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    // Force media store scan here
                    MediaScannerConnection.scanFile(activity, new String[] { finalPath }, null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            // It is possible that the file attempted to load was added to the media store while the thumbnails were trying to load.
                            // If that is the case, attempt to load it from the media store so we get a thumbnail
                            holder.thumbnailView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(picassoInstance == null) return;
                                    if(finalPath.toLowerCase().endsWith(".mp4")) {
                                        picassoInstance.load(videoRequestHandler.SCHEME_VIDEO + ":" + finalPath)
                                                .placeholder(R.drawable.ic_image)
                                                .into(holder.target);
                                    }
                                    else {
                                        picassoInstance.load(imageRequestHandler.SCHEME_IMAGE + ":" + finalPath)
                                                .placeholder(R.drawable.ic_image)
                                                .into(holder.target);
                                    }
                                }
                            }, 500);
                        }
                    });
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };

            final File finalDirSelection;
            // Folder rows get a folder icon and their name. A background task then finds the
            // folder's newest media file to use as its thumbnail.
            if(localFile.isDirectory()) {
                finalDirSelection = localFile;
                holder.moreInfo.setText(localFile.getName());

                holder.typeIcon.setVisibility(View.VISIBLE);
                holder.infoLayout.setVisibility(View.VISIBLE);
                holder.moreInfo.setVisibility(View.VISIBLE);
                holder.typeIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_folder));

                final File file = localFile;
                new AsyncTask<Void, Void, Void> () {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        File folder = file;
                        File[] photoFiles = folder.listFiles(new FilenameFilter() {
                                @Override
                                public boolean accept(File dir, String filename) {
                                    return isSupportedMediaFile(filename);
                                }
                            }
                        );
                        File newestFile = null;
                        if(photoFiles != null && photoFiles.length > 0) {
                            newestFile = photoFiles[0];
                            // Linear search for the latest lastModified. For example, times 5, 9
                            // and 7 pick the file with 9. An empty or unreadable folder leaves the
                            // placeholder icon.
                            for(int x = 1; x < photoFiles.length; x++) {
                                if(newestFile.lastModified() < photoFiles[x].lastModified()) {
                                    newestFile = photoFiles[x];
                                }
                            }

                            final String mostRecentPath = newestFile.getAbsolutePath();

                            // Built on the background thread. The UI thread points the holder at
                            // the folder's newest file, so the path check in the new target
                            // compares against that file and not the folder.
                            final Target folderTarget = new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                    if (holder.path != null && holder.path.equals(mostRecentPath)) {
                                        holder.thumbnailView.setAdjustViewBounds(true);
                                        holder.thumbnailView.setImageBitmap(bitmap);
                                    }
                                }

                                @Override
                                public void onBitmapFailed(Drawable errorDrawable) {
                                    MediaScannerConnection.scanFile(activity, new String[]{mostRecentPath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                                        @Override
                                        public void onScanCompleted(String path, Uri uri) {
                                            // It is possible that the file attempted to load was added to the media store while the thumbnails were trying to load.
                                            // If that is the case, attempt to load it from the media store so we get a thumbnail
                                            holder.thumbnailView.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if(picassoInstance == null) return;
                                                    if(mostRecentPath.toLowerCase().endsWith(".mp4")) {
                                                        picassoInstance.load(videoRequestHandler.SCHEME_VIDEO + ":" + mostRecentPath)
                                                                .placeholder(R.drawable.ic_image)
                                                                .into(holder.target);
                                                    }
                                                    else {
                                                        picassoInstance.load(imageRequestHandler.SCHEME_IMAGE + ":" + mostRecentPath)
                                                                .placeholder(R.drawable.ic_image)
                                                                .into(holder.target);
                                                    }
                                                }
                                            }, 500);
                                        }
                                    });
                                }

                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {
                                }
                            };
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Aborts if the holder was rebound to another item meanwhile,
                                    // or if the view was destroyed and Picasso shut down.
                                    if (!finalPath.equals(holder.path) || picassoInstance == null) return;
                                    // The holder switches to the newest file's path so
                                    // folderTarget's path check accepts the bitmap. The tap still
                                    // opens the folder, through finalDirSelection.
                                    holder.path = mostRecentPath;
                                    holder.target = folderTarget;
                                    if (mostRecentPath.toLowerCase().endsWith(".mp4")) {
                                        picassoInstance.load(videoRequestHandler.SCHEME_VIDEO + ":" + mostRecentPath)
                                                .placeholder(R.drawable.ic_image)
                                                .into(holder.target);
                                    } else {
                                        picassoInstance.load(imageRequestHandler.SCHEME_IMAGE + ":" + mostRecentPath)
                                                .placeholder(R.drawable.ic_image)
                                                .into(holder.target);
                                    }
                                }
                            });
                        }
                        return null;
                    }
                }.execute();
            }
            else {
                finalDirSelection = null;
                // Video rows read the duration on a background thread. MediaPlayer.getDuration
                // returns milliseconds despite the variable's name. If create returns null, the
                // duration stays 0 and the label shows "00:00".
                if(finalPath.toLowerCase().endsWith(".mp4")) {
                    new AsyncTask<Void, Void, Void> () {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            int durationSeconds = 0;
                            long hours = 0;
                            MediaPlayer mp = null;

                            mp = MediaPlayer.create(activity, Uri.fromFile(new File(finalPath)));
                            if (mp != null) {
                                durationSeconds = mp.getDuration();
                                mp.release();

                                hours = TimeUnit.MILLISECONDS.toHours(durationSeconds);
                            }

                            final long finalHours = hours;
                            final int finalDurationSeconds = durationSeconds;

                            // Thumbnail loading and the duration label are posted as two separate
                            // UI tasks, each repeating the path check.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!finalPath.equals(holder.path) || picassoInstance == null) return;
                                    picassoInstance.load(videoRequestHandler.SCHEME_VIDEO + ":" + finalPath)
                                            .placeholder(R.drawable.ic_image)
                                            .into(holder.target);
                                }
                            });

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!finalPath.equals(holder.path)) return;
                                    // Under one hour shows minutes and seconds; otherwise hours
                                    // are added. For example, 75000 ms gives "01:15", and 3723000
                                    // ms gives "01:02:03".
                                    if (finalHours < 1) {
                                        holder.moreInfo.setText(String.format("%02d:%02d",
                                                TimeUnit.MILLISECONDS.toMinutes(finalDurationSeconds) % TimeUnit.HOURS.toMinutes(1),
                                                TimeUnit.MILLISECONDS.toSeconds(finalDurationSeconds) % TimeUnit.MINUTES.toSeconds(1)));
                                    } else {
                                        holder.moreInfo.setText(String.format("%02d:%02d:%02d",
                                                TimeUnit.MILLISECONDS.toHours(finalDurationSeconds),
                                                TimeUnit.MILLISECONDS.toMinutes(finalDurationSeconds) % TimeUnit.HOURS.toMinutes(1),
                                                TimeUnit.MILLISECONDS.toSeconds(finalDurationSeconds) % TimeUnit.MINUTES.toSeconds(1)));
                                    }

                                    holder.typeIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_videocam));
                                    holder.typeIcon.setVisibility(View.VISIBLE);
                                    holder.infoLayout.setVisibility(View.VISIBLE);
                                    holder.moreInfo.setVisibility(View.VISIBLE);
                                }
                            });
                            return null;
                        }
                    }.execute();
                }
                else {
                    // Plain images show no type icon or info overlay, and load through the image
                    // handler immediately.
                    holder.typeIcon.setVisibility(View.INVISIBLE);
                    holder.moreInfo.setVisibility(View.INVISIBLE);
                    holder.infoLayout.setVisibility(View.INVISIBLE);

                    picassoInstance.load(imageRequestHandler.SCHEME_IMAGE + ":" + finalPath)
                            .placeholder(R.drawable.ic_image)
                            .into(holder.target);
                }
            }

            // A tapped folder opens in the grid and becomes the stored photo path. A tapped file
            // builds arguments for the next screen.
            holder.thumbnailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(finalDirSelection != null) {
                        currentDir = finalDirSelection;
                        setPhotoPath(activity, currentDir);
                        updateSpinnerAdapter();
                        updateGridView();
                    }
                    else {
                        itemClicked = true;

                        final Bundle args = new Bundle();
                        args.putInt("gameId", gameId);
                        args.putParcelable("next", nextScreen);

                        // Videos are opened synchronously on the UI thread to read their duration.
                        // An unreadable video shows an error and stays on this screen.
                        if(finalPath.toLowerCase().endsWith(".mp4")) {
                            MediaPlayer mp = MediaPlayer.create(activity, Uri.fromFile(new File(finalPath)));
                            if(mp == null) {
                                videoFailureAlert("Video Read Error", "An error occurred while reading this video.");
                                return;
                            }
                            int duration = mp.getDuration();
                            mp.release();

                            // Milliseconds are truncated to whole seconds first. For example, 2999
                            // ms becomes 2 and is rejected, while 3000 ms becomes 3 and passes.
                            if(TimeUnit.MILLISECONDS.toSeconds(duration) < 3) {
                                videoFailureAlert("Video Too Short", "Video must be at least 4 seconds long.");
                                return;
                            }

                            // The loading screen is shown, then the switch happens one second
                            // later, with the video passed as a file URI string.
                            activity.showLoadingScreen(true);
                            gridView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    args.putString("videoUri", Uri.fromFile(new File(finalPath)).toString());
                                    ScreenManager.activateScreen(getSSActivity(), new VideoTrimScreen(), args);
                                }
                            }, 1000);
                        }
                        else {
                            activity.showLoadingScreen(true);
                            gridView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Profile pictures get a square ratio and backgrounds a 16:9
                                    // landscape one, both with overlay 0. If both flags are set,
                                    // the background values win because they are written last.
                                    // Working state is reset before the photo screen starts.
                                    args.putString("photoPath", finalPath);
                                    args.putBoolean("profile_pic", profilePic);
                                    args.putBoolean("background_pic", backgroundPic);
                                    if (profilePic) {
                                        args.putSerializable("aspect_ratio_type", PhotoAspectRatio.AR_SQUARE);
                                        args.putInt("selected_overlay", 0);
                                    }
                                    if (backgroundPic) {
                                        args.putSerializable("aspect_ratio_type", PhotoAspectRatio.AR_16x9_LANDSCAPE);
                                        args.putInt("selected_overlay", 0);
                                    }
                                    SportFxWorkingStateMgr.reset();
                                    ScreenManager.activateScreen(activity, AppScreen.SPORTFX_MAIN, args);
                                }
                            }, 1000);
                        }
                    }
                }
            });
        }
    }

    /**
     * Holds the row's views along with the path and target of its current load. The path starts
     * empty, so no callback matches before the first bind.
     */
    public static class MediaItemViewHolder extends RecyclerView.ViewHolder {
        String path = "";
        final ImageView thumbnailView;
        final ImageView typeIcon;
        final TextView moreInfo;
        final LinearLayout infoLayout;
        Target target;

        public MediaItemViewHolder(View itemView) {
            super(itemView);

            thumbnailView = (ImageView)itemView.findViewById(R.id.thumbnail_view);
            typeIcon = (ImageView)itemView.findViewById(R.id.type_icon);
            moreInfo = (TextView)itemView.findViewById(R.id.more_info);
            infoLayout = (LinearLayout)itemView.findViewById(R.id.info_layout);
        }
    }

    /**
     * Preference key under which setPhotoPath stores the last opened folder.
     */
    private static final String PREF_PHOTO_PATH = "default_photos_path";

    /**
     * Serves "imgthumb:<path>" requests. It finds the image's MediaStore id by matching the DATA
     * column to the path, fetches the small system thumbnail and rotates it to match the EXIF
     * orientation.
     */
    private class ImageRequestHandler extends RequestHandler {
        public final String SCHEME_IMAGE = "imgthumb";

        @Override
        public boolean canHandleRequest(Request request) {
            if (SCHEME_IMAGE.equals(request.uri.getScheme())) {
                return true;
            }
            return false;
        }

        /**
         * Maps the EXIF orientation tag to degrees; for example, ROTATE_90 gives 90. Missing,
         * normal, mirrored or transposed values, and unreadable files, all give 0.
         */
        int getRotation(String path) {
            int rotation = 0;
            try {
                ExifInterface exif = new ExifInterface(path);
                int orientString = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                switch (orientString) {
                    case 0:
                        rotation = 0;
                        break;
                    case ExifInterface.ORIENTATION_NORMAL:
                        rotation = 0;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotation = 270;
                        break;
                }
            }
            catch(Exception ex) {
                // Just use 0 for the rotation
            }
            return rotation;
        }

        @Override
        public Result load(Request request, int networkPolicy) throws IOException {
            Bitmap bitmap = null;
            Activity activity = getActivity();
            if(activity != null) {
                // Absolute paths start with "/", so the URI is hierarchical and getPath returns
                // the original file path.
                String photoPath = request.uri.getPath();

                ContentResolver contentResolver = activity.getContentResolver();
                Cursor cursor = contentResolver.query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{
                                MediaStore.Images.Media._ID,
                        },
                        MediaStore.Images.Media.DATA + "=?",
                        new String[]{photoPath},
                        null);

                if (cursor != null) {
                    boolean isFile = cursor.moveToFirst();
                    // A file not yet indexed by MediaStore yields a null bitmap. The target's
                    // failure callback then scans the file and retries.
                    if (isFile) {
                        long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                        cursor.close();

                        int rotation = getRotation(photoPath);

                        // Recorded so a later GridAdapter.setDirectory can cancel this thumbnail
                        // request.
                        synchronized (thumbnailIds) {
                            thumbnailIds.add(id);
                        }

                        bitmap = MediaStore.Images.Thumbnails.getThumbnail(
                            contentResolver,
                            id,
                            MediaStore.Images.Thumbnails.MINI_KIND,
                            null);
                        // Rotates with filtering; 90 or 270 degrees swaps the bitmap's width and
                        // height.
                        if(rotation != 0 && bitmap != null) {
                            Matrix m = new Matrix();
                            m.setRotate(rotation);
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                        }
                    }
                    else {
                        cursor.close();
                    }
                }
            }
            return new Result(bitmap, Picasso.LoadedFrom.DISK);
        }
    }

    /**
     * Serves "video:<path>" requests with a small frame thumbnail taken from the video file
     * itself, without a MediaStore lookup.
     */
    private class VideoRequestHandler extends RequestHandler {
        public final String SCHEME_VIDEO = "video";

        @Override
        public boolean canHandleRequest(Request data) {
            if (SCHEME_VIDEO.equals(data.uri.getScheme())) {
                return true;
            }
            return false;
        }

        @Override
        public Result load(Request request, int networkPolicy) throws IOException {
            String path = request.uri.getPath();
            Bitmap thumb = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
            return new Result(thumb, Picasso.LoadedFrom.DISK);
        }
    }

    /**
     * Grid layout manager that swallows IndexOutOfBoundsException during layout, since the
     * adapter's list is swapped on a background thread while the RecyclerView may be laying out.
     */
    class WrapGridLayoutManager extends GridLayoutManager {
        public WrapGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        public WrapGridLayoutManager(Context context, int spanCount) {
            super(context, spanCount);
        }

        public WrapGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
            super(context, spanCount, orientation, reverseLayout);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                // Ignore layout errors while the adapter contents are changing
            }
        }
    }
}
