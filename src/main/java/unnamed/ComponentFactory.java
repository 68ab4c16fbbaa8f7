/*
 * Builds the application's components by numeric type for ObjectCache and chooses a storage mode
 * once, at construction, from the configured file-handle limit. computeMode compares the limit
 * against cumulative handle needs derived from the library, download and cache versions. create
 * passes that mode through modeFor to the library, tiered cache and download manager, and passes
 * it directly to RecordStoreCache. The class also sums free space over two stores and releases
 * slots in bulk.
 */
package unnamed;

public final class ComponentFactory extends ObjectCache
{
private int mode;

public ComponentFactory()
	{
	this.mode=0;
	this.computeMode();
	}

// picks the storage mode from how many file handles the device allows
private void computeMode()
	{
	AppConfig settings;
	// Each component is counted as needing twice its version in handles, added up in turn. For
	// example, with versions 3, 2 and 4 the needs are 6, 10 and 18. A limit of 4 then gives mode
	// 1, 12 gives mode 2, and the default 20 gives mode 0.
	int maxHandles=(settings=AppConfig.getInstance()).getInt("db.mode.maxfilehandles",20);
	int libraryHandles=0+MediaLibrary.getVersion()*2;
	int downloadHandles=libraryHandles+DownloadManager2.getSchemaVersion()*2;
	int allHandles=downloadHandles+TieredCache.getVersion()*2;
	if(maxHandles<libraryHandles)
		{
		this.mode=1;
		}
	else if(maxHandles>=libraryHandles&&maxHandles<allHandles)
		{
		this.mode=2;
		}
	else
		{
		this.mode=0;
		}
	}

/**
 * Returns a new instance for each known type and null for any other. flag is passed only to types
 * 2, 3, 4 and 0.
 */
public final Holder create(final int type,final boolean flag)
	{
	Holder holder;
	switch(type)
		{
		case 11:
		holder=new Importer();
		break;
		case 12:
		holder=new LastFmScrobbler();
		break;
		case 13:
		holder=new DeviceCapabilities();
		break;
		case 2:
		holder=new MediaLibrary(this.modeFor(2),SortOrders.defaultOrder(),SortOrders.alternateOrder(),flag);
		break;
		case 3:
		holder=new TieredCache(this.modeFor(3),6,7,flag);
		break;
		case 10:
		holder=createPlaceholder();
		break;
		case 4:
		holder=new RecordStoreCache(flag,this.mode);
		break;
		case 0:
		holder=new DownloadManager2(this.modeFor(0),7,9,flag);
		break;
		case 1:
		holder=new ConnectionManager();
		break;
		case 5:
		holder=new PlayerController();
		break;
		case 6:
		holder=new MediaPlayerController();
		break;
		case 7:
		holder=new LicenseStore();
		break;
		case 8:
		holder=new SyncManager();
		break;
		case 9:
		holder=new LicenseChecker();
		break;
		default:
		return null;
		}
	return holder;
	}

private static Holder createPlaceholder()
	{
	return new DeviceIdProvider();
	}

private int modeFor(final int type)
	{
	// Mode 0 gives 0 to every type and mode 1 gives 1 to every type. Mode 2 gives 1 only to type 2
	// and 0 to the rest.
	return(this.mode==0)?0:(this.mode==1)?1:(type==2)?1:0;
	}

public final long now()
	{
	// Adds the free space reported by the tiered cache in slot 3 and the record store cache in
	// slot 4.
	long total=0L;
	total+=((TieredCache)get(3)).getFreeSpace();
	total+=((RecordStoreCache)get(4)).getFreeSpace();
	return total;
	}

public final void setActive(boolean active)
	{
	// Slots 0, 1, 5, 3, 4 and 6 are released in this order first, then every slot from 0 to 13.
	release(0,active);
	release(1,active);
	release(5,active);
	release(3,active);
	release(4,active);
	release(6,active);
	for(int i=0;i<14;++i)
		{
		release(i,active);
		}
	}
}
