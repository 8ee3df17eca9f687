package com.mivorio.dev137436.app239381;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver
{
	final AudioCacheService service;
	
	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service)
	{
		this.service = service;
	}
	
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
		final String action = intent.getAction();
		
		if ("com.mivorio.dev137436.app239381.AudioCacheLoader.broadcast.LOADED".equals(action))
		{
			String temp = intent.getStringExtra("com.mivorio.dev137436.app239381.extra.FILENAME");
			if (temp != null && temp.equals(service.loadingFilename))
			{

				service.loadedFilename = temp;
				service.cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev137436.app239381.extra.AUDIO_CACHE");

				if (temp.equals(service.pendingFilename))
				{
					service.pendingFilename = "";
				}
				
				service.cache.setListener(new LoaderCacheListener(this));

				service.broadcastLoaded(temp);
				service.loading = false;
				service.loadingFilename = "";    				
			}
		}
		else if ("com.mivorio.dev137436.app239381.AudioCacheLoader.broadcast.CANCELLED".equals(action))
		{
			String temp = intent.getStringExtra("com.mivorio.dev137436.app239381.extra.FILENAME");
			if (temp != null && temp.equals(service.loadingFilename))
			{
				service.broadcastCancelled(temp);
				service.loading = false;
				service.loadingFilename = "";    				
			}
		}
		else if ("com.mivorio.dev137436.app239381.AudioCacheLoader.broadcast.ERROR".equals(action))
		{
			String temp = intent.getStringExtra("com.mivorio.dev137436.app239381.extra.FILENAME");
			if (temp != null && temp.equals(service.loadingFilename))
			{
				service.broadcastError();
				service.loading = false;
				service.loadingFilename = "";    				
			}
		}    		
		

    }		
}
