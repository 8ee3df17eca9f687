package com.mivorio.dev137436.app239381;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver
{
	final AudioCacheService service;
	
	public AudioCacheService$FileDownloaderReceiver(AudioCacheService service)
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
