/*
 * Keeps an in-memory map of audio cache entries keyed by source URL, and runs downloads, deletions
 * and saving and loading of that map through separate services, then reports their results as
 * broadcasts. A download request marks the item QUEUED, stores its target path and starts
 * FileDownloader. FileDownloaderReceiver then moves the item through DOWNLOADING, DOWNLOADED,
 * CANCELLED or ERROR and rebroadcasts each step under this service's action names. Switching maps
 * first saves the loaded map, and the saver receiver then loads the pending file. The loader
 * receiver replaces the map with the one it receives. The interface methods forward to the current
 * map and return defaults once onDestroy has set it to null.
 */
package com.mivorio.dev137436.app239381;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioTrackInfo
{

	/**
	 * Name of the file the current map came from. It stays empty until a LOADED result arrives,
	 * and switchCache treats empty as "nothing loaded yet".
	 */
	String loadedFilename = "";
	/**
	 * The saving and loading flag-and-filename pairs hold the single save and single load in
	 * flight. The filenames block a duplicate start and are matched against each result broadcast,
	 * so results for any other name are ignored.
	 */
	boolean saving;
	boolean loading;
	String savingFilename;
	String loadingFilename;
	/**
	 * File to load once the current save finishes. It is cleared as soon as a load for that same
	 * name starts or completes.
	 */
	String pendingFilename = "";
	CacheListener listener;
	/**
	 * Starts as a fresh map, is replaced wholesale when a load completes, and is null after
	 * onDestroy, which is why every forwarding method checks it.
	 */
	AudioTrackInfo cache = new AudioCacheMap();
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	
    private final Handler handler = new Handler();
	
	/**
	 * broadcastFileError, broadcastErrorMessage and broadcastError share one ERROR action.
	 * Listeners tell them apart only by which extras are present; broadcastError sends an empty
	 * FILE.
	 */
	final void broadcastFileError(String errorFile)
	{		
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app239381.AudioCache.broadcast.ERROR");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.mivorio.dev137436.app239381.extra.FILE",  errorFile);
	    sendBroadcast(intent);		
	}
	
	final void broadcastErrorMessage(String file, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app239381.AudioCache.broadcast.ERROR");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.mivorio.dev137436.app239381.extra.ERROR_MESSAGE",  message);
	    intent.putExtra("com.mivorio.dev137436.app239381.extra.FILE",  file);
	    sendBroadcast(intent);
	}
	
	final void broadcastError()
	{		
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app239381.AudioCache.broadcast.ERROR");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.mivorio.dev137436.app239381.extra.FILE",  "");
	    sendBroadcast(intent);		
	}	
	
	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app239381.AudioCache.broadcast.CANCELLED");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.mivorio.dev137436.app239381.extra.FILENAME", filename);
	    sendBroadcast(intent);
		
	}
	
	/**
	 * Passes on the AUTOPLAY flag that the downloader echoed back, so the requester's choice from
	 * startDownload reaches the listener.
	 */
	final void broadcastDownloaded(String fileUri, String toPath, boolean autoState)
	{				
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app239381.AudioCache.broadcast.DOWNLOADED");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.mivorio.dev137436.app239381.extra.FROM_URI",  fileUri);
	    intent.putExtra("com.mivorio.dev137436.app239381.extra.TO_PATH",  toPath);
	    intent.putExtra("com.mivorio.dev137436.app239381.extra.AUTOPLAY",  autoState);
	    sendBroadcast(intent);
	}

	
	final void broadcastDownloading(String fileUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app239381.AudioCache.broadcast.DOWNLOADING");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.mivorio.dev137436.app239381.extra.FROM_URI",  fileUri);
	    intent.putExtra("com.mivorio.dev137436.app239381.extra.TO_PATH",  toPath);
	    sendBroadcast(intent);
	}

	
	final void broadcastDeleted(String fromUri, String toPath)
	{				
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app239381.AudioCache.broadcast.DELETED");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.mivorio.dev137436.app239381.extra.FROM_URI",  fromUri);
	    intent.putExtra("com.mivorio.dev137436.app239381.extra.TO_PATH",  toPath);
	    sendBroadcast(intent);
	}
	
	/**
	 * Returns true when the item is already on disk or a download was handed to FileDownloader.
	 * Returns false for a null cache, an empty URL or no connectivity. Example: with
	 * overwriteExisting false, an item marked downloaded whose file was removed from disk fails
	 * the exists check and falls through to a fresh download.
	 */
	public final boolean startDownload(String fileUrl, boolean overwriteExisting, boolean autoPlay)
	{	
		if (cache == null) return false;
		if (fileUrl == null || fileUrl.length() == 0) return false;		
		
		if (!overwriteExisting)
		{
			if (cache.isItemDownloaded(fileUrl))
			{
    			String toPath = cache.getItemPath(fileUrl);
    			File file = new File(toPath);
    			if (file.exists())
    			{
    				// A cache hit sets the status to READY and broadcasts ALREADY_IN_CACHE in
    				// place of DOWNLOADED, so the request ends here without touching the network.
    				cache.setItemStatus(fileUrl, CacheState.READY);
    				
    				Intent intent = new Intent();
    				intent.setAction("com.mivorio.dev137436.app239381.AudioCache.broadcast.ALREADY_IN_CACHE");
    			    intent.addCategory(Intent.CATEGORY_DEFAULT);
    			    intent.putExtra("com.mivorio.dev137436.app239381.extra.FROM_URI",  fileUrl);
    			    intent.putExtra("com.mivorio.dev137436.app239381.extra.TO_PATH",  toPath);
    			    intent.putExtra("com.mivorio.dev137436.app239381.extra.AUTOPLAY", autoPlay);
    			    sendBroadcast(intent);	    				
    				return true;
    			}
			}
		}

		// The status changes only when connected, so an offline request leaves the item's status
		// as it was and returns false.
		if (ConnectivityChecker.isConnected())
		{
			cache.setItemStatus(fileUrl, CacheState.QUEUED);

			File dir = new File(cache.getCacheDirectory());
			// Makes sure the cache directory exists before the downloader writes into it. The
			// mkdirs result is not checked.
			dir.mkdirs();
			
			// The new path is stored before the intent is built, so TO_PATH reads back the stored
			// value.
			String toPath = cache.createItemPath(fileUrl);				
			cache.setItemPath(fileUrl, toPath);
		    
			
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.mivorio.dev137436.app239381.extra.FROM_URI", fileUrl);
			intent.putExtra("com.mivorio.dev137436.app239381.extra.TO_PATH", cache.getItemPath(fileUrl));
			intent.putExtra("com.mivorio.dev137436.app239381.extra.ACCEPT_HEADER", "audio/*");
			
			intent.putExtra("com.mivorio.dev137436.app239381.extra.AUTOPLAY", autoPlay);
			// The downloader is always told not to overwrite. The overwriteExisting argument only
			// controls the cache-hit shortcut above.
			intent.putExtra("com.mivorio.dev137436.app239381.extra.OVERWRITE", false);
			
			// text/html is listed as a response type the downloader should refuse for this audio
			// request.
			ArrayList<String> unacceptableTypes = new  ArrayList<String>();
			unacceptableTypes.add("text/html");					
			intent.putStringArrayListExtra("com.mivorio.dev137436.app239381.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);				
			
			startService(intent);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Only a DOWNLOADING item gets a CANCEL intent; a QUEUED item is left alone. The status does
	 * not change here but later, when FileDownloaderReceiver handles the downloader's CANCELLED
	 * broadcast.
	 */
	public final void cancelDownload(String fileUrl)
	{
		if (cache == null) return;
		if (fileUrl == null || fileUrl.length() == 0) return;		
		
		CacheState currentStatus = cache.getItemStatus(fileUrl);
		
		if (currentStatus == CacheState.QUEUED)
		{
			// can stop service, no current capability				
		}
		else if (currentStatus == CacheState.DOWNLOADING)
		{
			Intent intent = new Intent("com.mivorio.dev137436.app239381.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.mivorio.dev137436.app239381.extra.FROM_URI", fileUrl);
			startService(intent);				
		}			
	}
	
	/**
	 * Requires connectivity even though the delete is local. Returns false when the item is not
	 * marked downloaded, and true otherwise, including when the stored path is empty and nothing
	 * is done.
	 */
	public final boolean deleteItem(String fileUrl)
	{
		if (cache == null) return false;
		if (fileUrl == null || fileUrl.length() == 0) return false;
		
		if (!ConnectivityChecker.isConnected()) return false;

		if (cache.isItemDownloaded(fileUrl))
		{
			String toPath = cache.getItemPath(fileUrl);
			
			if (toPath != null && toPath.length() > 0)
			{
				File file = new File(toPath);
				if (file.exists())
				{			    			
					// An existing file is removed asynchronously by FileDeleteTask. The callback
					// gets the service, URL and path so the outcome can be applied after the task
					// finishes.
					FileDeleteCallback deleteListener = new FileDeleteCallback(AudioCacheService.this, fileUrl, toPath);
					FileDeleteTask deleteTask = new FileDeleteTask(deleteListener);
					deleteTask.execute(new String[] {toPath});		    				
				}
				else
				{
					// If the file is already gone, the entry is reset directly to not completed
					// and READY, with no task or broadcast.
					cache.setItemCompleted(fileUrl, false);
					cache.setItemStatus(fileUrl, CacheState.READY);
				}
			}
		}
		else
		{
			return false;
		}
		
		return true;
	}	
	
	/**
	 * The status travels as the enum constant's name string, so receivers must turn it back with
	 * CacheState.valueOf.
	 */
	final void broadcastStatusChange(String fileUrl, CacheState status)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app239381.AudioCache.broadcast.STATUS_CHANGE");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.mivorio.dev137436.app239381.extra.STATUS",  status.name());
	    intent.putExtra("com.mivorio.dev137436.app239381.extra.FILE",  fileUrl);
	    sendBroadcast(intent);
	}
	
	/**
	 * Does nothing while a save of the same filename is in flight; the saver receiver clears
	 * savingFilename on SAVED, CANCELLED or ERROR. The map is sent as a parcelable extra, so cache
	 * must be an AudioCacheMap here.
	 */
	final void startSave(String filename)
	{
		if (filename != null && filename.length() > 0 && this.cache != null)
		{
			if (!filename.equals(savingFilename))
			{
				Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
				intent.putExtra("com.mivorio.dev137436.app239381.extra.AUDIO_CACHE", (AudioCacheMap) cache);
				intent.putExtra("com.mivorio.dev137436.app239381.extra.FILENAME", filename);
				// The state is set before startService so that a result broadcast arriving
				// afterwards matches savingFilename.
				saving = true;
				savingFilename = filename;
				startService(intent);
			}
		}
	}

	/**
	 * Mirrors startSave, but only the filename is sent, since the loader returns the map in its
	 * LOADED broadcast.
	 */
	final void startLoad(String filename)
	{

		if (filename != null && filename.length() > 0 && this.cache != null)
		{
			if (!filename.equals(loadingFilename))
			{

				Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev137436.app239381.extra.FILENAME", filename);
				loading = true;
				loadingFilename = filename;
				startService(intent);
				// Clearing the pending name here stops the saver receiver from starting a second
				// load of the same file.
				if (filename.equals(pendingFilename))
				{
					pendingFilename = "";
				}
				
			}
		}
	}	

	
	final void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app239381.AudioCache.broadcast.SAVED");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.mivorio.dev137436.app239381.extra.FILENAME", filename);
	    sendBroadcast(intent);		
	}
	
	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app239381.AudioCache.broadcast.LOADED");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.mivorio.dev137436.app239381.extra.FILENAME", filename);
	    sendBroadcast(intent);		
	}	
	
	/**
	 * Three cases. If nothing is loaded yet, the file is loaded directly. If a different file is
	 * loaded, the new name is stored as pending and the current one is saved. If the same file is
	 * loaded, any pending switch is dropped. Example: with "a.dat" loaded, switchCache("b.dat")
	 * saves "a.dat", and its SAVED result calls startLoad("b.dat").
	 */
	public final void switchCache(String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			if (loadedFilename == null || loadedFilename.length() == 0)
			{
				startLoad(filename);
			}
			else
			{
				// save the current cache first; the saver receiver loads the pending one afterwards
				if (!filename.equals(loadedFilename))
				{
					pendingFilename = filename;
					startSave(loadedFilename);
				}
				else
				{
					pendingFilename = "";
				}
			}
		} 
	}
 	    
	@Override
    public IBinder onBind(Intent intent)
    {
		// Each bind gets a new ServiceBinder that wraps this instance.
		return new ServiceBinder(this);
    }

	@Override
	public void onCreate()
	{
		// A null map or the EMPTY sentinel is replaced with a fresh map before the
		// ServiceCacheListener is attached, so the listener never goes on the shared sentinel.
		if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap();		
		cache.setListener(new ServiceCacheListener(this));
		
		// Each receiver is registered only if its field is null. The filters match the downloader,
		// saver and loader action names and the DEFAULT category that every broadcast here adds.
		if (downloaderReceiver == null)
        {
    		IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app239381.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app239381.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev137436.app239381.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app239381.FileDownloader.broadcast.ERROR");
    	    filter.addCategory(Intent.CATEGORY_DEFAULT);

    	    downloaderReceiver = new FileDownloaderReceiver(AudioCacheService.this);
    	    if (downloaderReceiver != null)
    	    {
    	    	registerReceiver(downloaderReceiver, filter);
    	    }
        }
		
		if (saverReceiver == null)
        {

    		IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app239381.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev137436.app239381.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app239381.AudioCacheSaver.broadcast.ERROR");
    	    filter.addCategory(Intent.CATEGORY_DEFAULT);

    	    saverReceiver = new AudioCacheSaverReceiver(AudioCacheService.this);
    	    if (saverReceiver != null)
    	    {
    	    	registerReceiver(saverReceiver,  filter);
                // The in-flight state is reset when the receiver is registered, so no stale
                // filename can swallow a first result.
                saving = false;
                savingFilename = "";
    	    }
        }
		
		if (loaderReceiver == null)
        {

    		IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app239381.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev137436.app239381.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app239381.AudioCacheLoader.broadcast.ERROR");
    	    filter.addCategory(Intent.CATEGORY_DEFAULT);

    	    loaderReceiver = new AudioCacheLoaderReceiver(AudioCacheService.this);
    	    if (loaderReceiver != null)
    	    {
    	    	registerReceiver(loaderReceiver, filter);
                loading = false;
                loadingFilename = "";
    	    }
        }
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind, rather than onBind, when clients bind
		// again.
		return true;
	}
	
	@Override
	public void onDestroy()
	{
		// The receivers are unregistered first, so the result of the final save started below is
		// not handled by this instance.
		if (downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
            saving = false;
            savingFilename = "";
		}

		if (loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
            loading = false;
            loadingFilename = "";
		}
		
		// The save must start before cache is set to null, because startSave ignores a null cache.
		// With no loaded file, loadedFilename is empty and nothing is saved.
		startSave(loadedFilename);
		
		if (this.cache != null)
		{
			cache.setListener(null);
		}
		
		cache = null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Dispatches on the intent action. START and SET_ITEM take no action.
		final String action = intent.getAction();
		
		if (action.equals("com.mivorio.dev137436.app239381.AudioCache.action.START"))
		{
			
		}
		else if (action.equals("com.mivorio.dev137436.app239381.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.mivorio.dev137436.app239381.extra.FILENAME");
			if (filename == null || filename.length() == 0)
			{
				// A missing or empty FILENAME falls back to the same default file for both saving
				// and loading.
				filename = "com.mivorio.dev137436.app239381_cache.dat";
			}
			startSave(filename);
		}
		else if (action.equals("com.mivorio.dev137436.app239381.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.mivorio.dev137436.app239381.extra.FILENAME");
			if (filename == null || filename.length() == 0)
			{
				filename = "com.mivorio.dev137436.app239381_cache.dat";
			}
			startLoad(filename);
		}		
		else if (action.equals("com.mivorio.dev137436.app239381.AudioCache.action.SET_ITEM"))
		{
			
		}
		else if (action.equals("com.mivorio.dev137436.app239381.AudioCache.action.DOWNLOAD"))
		{
			String fileUrl = intent.getStringExtra("com.mivorio.dev137436.app239381.extra.FROM_URI");
			// The OVERWRITE extra maps to startDownload's overwriteExisting, which only decides
			// whether the cache-hit shortcut applies.
			boolean forceDownload = intent.getBooleanExtra("com.mivorio.dev137436.app239381.extra.OVERWRITE",  false);
			boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev137436.app239381.extra.AUTOPLAY", false);
			startDownload(fileUrl, forceDownload, autoPlay);
		}
		else if (action.equals("com.mivorio.dev137436.app239381.AudioCache.action.DELETE"))
		{
			String fileUrl = intent.getStringExtra("com.mivorio.dev137436.app239381.extra.FROM_URI");
			deleteItem(fileUrl);
		}
		
		// START_NOT_STICKY means the system does not recreate the service after killing it while
		// commands are pending.
		return Service.START_NOT_STICKY;
	}

	/**
	 * The interface methods forward to the current map. With a null map they return an empty item,
	 * false, -1, NONE or an empty string, or do nothing.
	 */
	@Override
	public final CacheItem getCacheItem(String fileUri)
	{
		return (cache != null ? cache.getCacheItem(fileUri) : CacheItem.empty());
	}

	@Override
	public final void setListener(CacheListener listener)
	{
		// Stores the listener on the service and does not pass it to the map. The map's own
		// listener is set in onCreate and by the loader receiver.
		this.listener = listener;
	}
	
	@Override
	public final boolean hasItem(String fileUri)
	{
		return (cache != null ? cache.hasItem(fileUri) : false);
	}

	@Override
	public final void setItemProgress(String fileUri, int position)
	{
		if (cache != null) cache.setItemProgress(fileUri, position);
	}
	
	@Override
	public final int getItemProgress(String fileUri)
	{
		return (cache != null ? cache.getItemProgress(fileUri) : -1);
	}

	@Override
	public final void setItemProgressStatus(String fileUri, int position, CacheState status)
	{
		if (cache != null) cache.setItemProgressStatus(fileUri, position, status);
		
	}

	@Override
	public final void setItemStatus(String fileUri, CacheState status)
	{
		if (cache != null) cache.setItemStatus(fileUri, status);
	}
	
	@Override
	public final CacheState getItemStatus(String fileUri)
	{
		return (cache != null ? cache.getItemStatus(fileUri) : CacheState.NONE);
	}
	
	@Override
	public final void setItemPath(String fileUri, String path)
	{
		if (cache != null) cache.setItemPath(fileUri, path);
	}


	@Override
	public final String getItemPath(String fileUri)
	{
		return (cache != null ? cache.getItemPath(fileUri) : "");
	}

	@Override
	public final String getItemLocation(String fileUri)
	{
		return (cache != null ? cache.getItemLocation(fileUri) : "");
	}


	@Override
	public final void setItemCompleted(String fileUri, boolean completed)
	{
		if (cache != null) cache.setItemCompleted(fileUri, completed);
	}

	@Override
	public final String getCacheDirectory()
	{
		return (cache != null ? cache.getCacheDirectory() : "");
	}

	@Override
	public final boolean isItemDownloaded(String fileUri)
	{
		return (cache != null ? cache.isItemDownloaded(fileUri) : false);
	}
	
	@Override
	public final String createItemPath(String fileUri)
	{
		return (cache != null ? cache.createItemPath(fileUri) : "");
	}

	/**
	 * Handles results from the save service. Each of the three outcomes is ignored unless its
	 * FILENAME matches savingFilename. All three clear the save state and then start any pending
	 * load, so a switch continues even after a cancelled or failed save.
	 */
	public static class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		final AudioCacheService service;
	
		public AudioCacheSaverReceiver(AudioCacheService service)
		{
			this.service = service;
		}
	
	    @Override
	    public void onReceive(final Context context, final Intent intent)
	    {
			final String action = intent.getAction();
		
			if ("com.mivorio.dev137436.app239381.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev137436.app239381.extra.FILENAME");
				if (filename != null && filename.equals(service.savingFilename))
				{
					service.broadcastSaved(filename);
					service.saving = false;
					service.savingFilename = "";
				
					// startLoad already clears pendingFilename when it starts that file. The later
					// reset also covers the case where startLoad skipped because that name was
					// already loading.
					if (service.pendingFilename != null && service.pendingFilename.length() > 0)
					{
						service.startLoad(service.pendingFilename);
						service.pendingFilename = "";
					}
				}
			}
			else if ("com.mivorio.dev137436.app239381.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev137436.app239381.extra.FILENAME");
				if (filename != null && filename.equals(service.savingFilename))
				{
					service.broadcastCancelled(filename);
					service.saving = false;
					service.savingFilename = "";
				
					if (service.pendingFilename != null && service.pendingFilename.length() > 0)
					{
						service.startLoad(service.pendingFilename);
						service.pendingFilename = "";
					}
				}
			}
			else if ("com.mivorio.dev137436.app239381.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev137436.app239381.extra.FILENAME");
				if (filename != null && filename.equals(service.savingFilename))
				{
					service.broadcastError();
					service.saving = false;
					service.savingFilename = "";
				
					if (service.pendingFilename != null && service.pendingFilename.length() > 0)
					{
						service.startLoad(service.pendingFilename);
						service.pendingFilename = "";
					}
				}
			}    		
		

	    }		
	}

	/**
	 * Handles results from the load service. Only LOADED changes loadedFilename and the map;
	 * CANCELLED and ERROR just report the outcome and leave the previous map in place.
	 */
	public static class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		final AudioCacheService service;
	
		public AudioCacheLoaderReceiver(AudioCacheService service)
		{
			this.service = service;
		}
	
	    @Override
	    public void onReceive(final Context context, final Intent intent)
	    {
			final String action = intent.getAction();
		
			if ("com.mivorio.dev137436.app239381.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev137436.app239381.extra.FILENAME");
				if (filename != null && filename.equals(service.loadingFilename))
				{

					service.loadedFilename = filename;
					// The loaded map arrives as a parcelable extra and replaces the whole cache
					// reference, so items from the previous map are no longer visible.
					service.cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev137436.app239381.extra.AUDIO_CACHE");

					if (filename.equals(service.pendingFilename))
					{
						service.pendingFilename = "";
					}
				
					// The new map gets a LoaderCacheListener built from this receiver, not the
					// ServiceCacheListener that onCreate attaches.
					service.cache.setListener(new LoaderCacheListener(this));

					service.broadcastLoaded(filename);
					service.loading = false;
					service.loadingFilename = "";    				
				}
			}
			else if ("com.mivorio.dev137436.app239381.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev137436.app239381.extra.FILENAME");
				if (filename != null && filename.equals(service.loadingFilename))
				{
					service.broadcastCancelled(filename);
					service.loading = false;
					service.loadingFilename = "";    				
				}
			}
			else if ("com.mivorio.dev137436.app239381.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev137436.app239381.extra.FILENAME");
				if (filename != null && filename.equals(service.loadingFilename))
				{
					service.broadcastError();
					service.loading = false;
					service.loadingFilename = "";    				
				}
			}    		
		

	    }		
	}

	/**
	 * Handles results from the download service. Every branch checks hasItem, so results for URLs
	 * that are not in the current map, for example after a switch, are dropped.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver
	{
		final AudioCacheService service;
	
		public FileDownloaderReceiver(AudioCacheService service)
		{
			this.service = service;
		}
	
	    @Override
	    public void onReceive(final Context context, final Intent intent)
	    {
			final String action = intent.getAction();
		
			if ("com.mivorio.dev137436.app239381.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev137436.app239381.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && service.cache.hasItem(fileUri))
				{
					String toPath = intent.getStringExtra("com.mivorio.dev137436.app239381.extra.TO_PATH");
					service.cache.setItemStatus(fileUri, CacheState.DOWNLOADING);
					service.broadcastDownloading(fileUri, toPath);
				}
			}    		
		
			if ("com.mivorio.dev137436.app239381.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev137436.app239381.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && service.cache.hasItem(fileUri))
				{
					String toPath = intent.getStringExtra("com.mivorio.dev137436.app239381.extra.TO_PATH");
				
					// The item is marked completed before its status becomes DOWNLOADED.
					// isItemDownloaded, which startDownload and deleteItem rely on, therefore sees
					// it as soon as the status change is reported.
					service.cache.setItemCompleted(fileUri, true);
					service.cache.setItemStatus(fileUri, CacheState.DOWNLOADED);
					boolean autoState = intent.getBooleanExtra("com.mivorio.dev137436.app239381.extra.AUTOPLAY", false);
					service.broadcastDownloaded(fileUri, toPath, autoState);
				}
			} 
			else if ("com.mivorio.dev137436.app239381.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev137436.app239381.extra.FROM_URI");    			
				if (fileUri != null && fileUri.length() > 0 && service.cache.hasItem(fileUri))
				{
					// A cancelled download only updates the status. No CANCELLED broadcast is
					// sent, because broadcastCancelled carries a cache filename rather than a URL.
					service.cache.setItemStatus(fileUri, CacheState.CANCELLED);
				}  	            
			}
			else if ("com.mivorio.dev137436.app239381.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev137436.app239381.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && service.cache.hasItem(fileUri))
				{
					service.cache.setItemStatus(fileUri, CacheState.ERROR);
				
					String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app239381.extra.ERROR_MESSAGE");
					// With a message, the error broadcast carries the URL. Without one,
					// broadcastError sends an empty FILE, so the URL is not included.
					if (errorMessage != null && errorMessage.length() > 0)
					{
						service.broadcastErrorMessage(fileUri, errorMessage);
					}
					else
					{
						service.broadcastError();
					}
				
				}
			}

	    }		
	}
}
