package com.mivorio.dev137436.app239381;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver
{
	final AudioCacheService service;
	
	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service)
	{
		this.service = service;
	}
	
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
		final String action = intent.getAction();
		
		if ("com.mivorio.dev137436.app239381.AudioCacheSaver.broadcast.SAVED".equals(action))
		{
			String temp = intent.getStringExtra("com.mivorio.dev137436.app239381.extra.FILENAME");
			if (temp != null && temp.equals(service.savingFilename))
			{
				service.broadcastSaved(temp);
				service.saving = false;
				service.savingFilename = "";
				
				if (service.pendingFilename != null && service.pendingFilename.length() > 0)
				{
					service.startLoad(service.pendingFilename);
					service.pendingFilename = "";
				}
			}
		}
		else if ("com.mivorio.dev137436.app239381.AudioCacheSaver.broadcast.CANCELLED".equals(action))
		{
			String temp = intent.getStringExtra("com.mivorio.dev137436.app239381.extra.FILENAME");
			if (temp != null && temp.equals(service.savingFilename))
			{
				service.broadcastCancelled(temp);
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
			String temp = intent.getStringExtra("com.mivorio.dev137436.app239381.extra.FILENAME");
			if (temp != null && temp.equals(service.savingFilename))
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
