/*
 * Runs a radio playlist screen: it lists tracks in a RecyclerView and drives a bound AudioService
 * to play, pause, stop and step through them. On create it either asks Radio192009_PlaylistManager
 * to load or expand the playlist, or builds the playlist directly from resource arrays. The
 * manager's broadcasts swap the new list in and hand it to the audio service. onStart binds the
 * service and registers the receivers, and onStop releases them, so service and receiver fields
 * are only live between those two calls. Row context menus lead through permission steps to set a
 * track as a system sound, share it, show its info in a dialog, or act on the audio cache.
 */
package net.mivorio.dev622020.app687577;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Listens to its own play, pause and stop buttons and to the playlist adapter's row clicks and row
 * context menus. Playback state broadcasts update the title, time text, seek bar, play/pause
 * buttons and a blinking time display while paused.
 */
public class Radio192009 extends MivorioActivity implements View.OnClickListener,
  PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean audioEnabled = true;

  /**
   * Background of the music controls bar; it is set only when onToolbarSwatchReady receives a
   * known colour, meaning anything other than -1.
   */
  private int toolbarColor;

  /**
   * Text for the track info dialog (id 2). showTrackInfo fills these fields and onCreate restores
   * them from saved state; onPrepareDialog hides any section whose text is null or empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Inflated in onCreateDialog case 2; onPrepareDialog and onSaveInstanceState read their views
   * from it.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the info dialog, saved across rotation and applied after layout; each newly
   * shown info starts at 0.
   */
  int trackInfoScrollY;
  /**
   * True while the info dialog is meant to be open. The dialog's OK and cancel handlers clear it.
   * When it is restored as true, onCreate reloads the playlist with a max age of 0.
   */
  boolean showingTrackInfo;
  /**
   * Item whose info is being fetched. It is set before showDialog(3) and cleared when
   * showTrackInfo, clearTrackInfoLookup or a cancel of the progress dialog ends the lookup.
   */
  AudioItem pendingItem;
  /**
   * Running info lookup, kept so the progress dialog's cancel and onDestroy can stop it.
   */
  Cancellable trackInfoTask;
  /**
   * A live stream whose uri equals this value is not queried again; isNewBadHtml makes that test.
   * It is volatile so a write made on another thread is seen by the UI thread.
   */
  volatile String lastBadHtml;

  /**
   * Whether the resource arrays describe a playlist that the manager service must expand. It
   * decides between loading and building in onCreate, saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * When true, the service connection or refreshPlaylistView starts track 0 and then clears it;
   * onCreate always resets it to false.
   */
  private boolean startPlaybackPending;
  private boolean retainingInstance;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
   * can be reached.
   */
  private static ActivityHelper activityHelper = new ActivityHelper();

  private Playlist playlist;
  private CacheLoader cacheLoader;
  /**
   * Last text passed to setTrackTitle, kept even when no title view exists so it survives in saved
   * state. Comparing it with the no_track string tells "stopped after playing" apart from "never
   * played".
   */
  private String statusText;
  private MenuItem refreshItem;
  /**
   * Set when the refresh spinner was asked for before the menu existed; onCreateOptionsMenu then
   * starts it.
   */
  private boolean refreshPending;
  /**
   * Keeps the refresh item in the options menu; when false the item is removed.
   */
  private boolean needRefresh;
  /**
   * -1 until onCreate resolves it from ThemeColors. Share text falls back to the display name for
   * this id when there is nothing else to say.
   */
  int accentColor = -1;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private TextView trackTitleView;

  /**
   * Sound type (1 to 3) and playlist row waiting on a permission step, or -1 when none is waiting.
   * They carry the request across the confirm dialog, the settings screen and the permission
   * callback.
   */
  private int pendingSoundType = -1;
  private int pendingTrackIndex = -1;
  /**
   * Replaced in onStart with the default play mode from PodcastPreferences.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * A single reused Toast, so a new message replaces the one on screen instead of queueing behind
   * it.
   */
  private Toast toast = null;

  /**
   * Initial tint until applyToolbarColor sets the base and accent colours.
   */
  private int baseColor = -536870913;
  private int themedColor = -536870913;

  /**
   * Set by playbackConnection. serviceBinding covers the gap between bindService and the connect
   * callback, so onStart does not bind twice and onStop still unbinds a bind that has not
   * completed.
   */
  private AudioService audioService;
  private boolean serviceBound = false;
  private boolean serviceBinding = false;

  /**
   * Set by cacheConnection. When it is null, the cache actions send intents to AudioCacheService
   * instead.
   */
  private AudioCacheService cacheService;
  private boolean cacheBound;

  /**
   * Cancelled and cleared in onStop.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * Gate the context menu entries. The ringtone entry also needs phone service, and setAsSound
   * refuses a ringtone on a device without one.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuVisible = true;

  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Flipped on each blink run so successive runs alternate the time text between visible and
   * invisible.
   */
  private boolean blinkOn = false;

  /**
   * Created on the thread that builds the activity, so posted runnables run on the main thread.
   */
  private final Handler mainHandler = new Handler();

  private int displayRotation = -1;

  /**
   * Each run sets the current visibility from blinkOn and then flips it; stopBlinking stops the
   * task and forces the text visible again.
   */
  private RepeatingTask blinkHelper = new RepeatingTask(new Runnable() {
    @Override public final void run() {
      if ( currentTimeView != null ) {
        if ( blinkOn ) {
          currentTimeView.setVisibility( View.VISIBLE );
        } else {
          currentTimeView.setVisibility( View.INVISIBLE );
        }
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Shows the service position and re-posts itself one second later while the service is playing,
   * so the updates stop on their own once playback stops. A position of -1 means the position is
   * unknown: the seek bar gets -1 and the text shows 0:00.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override public final void run()
    {
      if ( audioService != null ) {
        if ( seekBar != null ) {
          final int position = audioService.getPosition();
          if ( position != -1 ) {
            seekBar.setProgress( position );
            setTimeText( TimeFormatter.format( position ) );
          } else {
            seekBar.setProgress( position );
            setTimeText( "0:00" );
          }
          if ( audioService.isPlaying() ) {
            seekBar.postDelayed( progressUpdater, 1000L );
          }
        } else {
          final int position = audioService.getPosition();
          if ( position != -1 ) {
            setTimeText( TimeFormatter.format( position ) );
          } else {
            setTimeText( "0:00" );
          }
          if ( audioService.isPlaying() ) {
            currentTimeView.postDelayed( progressUpdater, 1000L );
          }
        }
      }
    }
  };

  /**
   * False when the service is unbound or no playlist is loaded; otherwise isSamePlaylist decides
   * whether the service holds this screen's list.
   */
  private boolean isPlayingThisPlaylist()
  {
    return ( audioService != null && ( playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) ) );
  }

  @Override public final void onTrackClick( int position )
  {
    // Negative positions, such as RecyclerView's no-position value, are ignored.
    if ( position >= 0 ) {
      playTrack( position );
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  @Override public final void onCreateTrackContextMenu( ContextMenu menu, int position )
  {
    // The group id names the action and the item id carries the row position;
    // onContextItemSelected switches on the group and reads the row back from the item id. The
    // info entry (group 6) is added only when the row has an item.
    if ( playlist != null && playlist.isValidIndex( position ) ) {
      AudioItem item = playlist.getItem( position );
      if ( item != null ) {
        menu.setHeaderTitle( item.title );
        menu.add( 6, position, Menu.NONE, R.string.audio_context_menu_track_info );
      } else {
        menu.setHeaderTitle( R.string.audio_context_menu_title );
      }
      if ( ringtoneAllowed && hasPhoneService() ) {
        menu.add( 1, position, Menu.NONE, R.string.audio_context_menu_ringtone );
      }
      if ( notificationAllowed ) {
        menu.add( 2, position, Menu.NONE, R.string.audio_context_menu_notification_sound );
      }
      if ( alarmAllowed ) {
        menu.add( 3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound );
      }
      if ( shareAllowed ) {
        menu.add( 4, position, Menu.NONE, R.string.audio_context_menu_share );
      }
    }
  }

  /**
   * Builds "Title (Artist, Album, Year)" from the fields that are present, then appends the uri
   * when it can be shared. Example: title "Song", artist "A", no album, year "1999" gives "Song
   * (A, 1999)". With no title the text is the uri alone, and with a null item it is empty. Either
   * way the text goes through the listening_to format.
   */
  private String getListeningText( AudioItem item )
  {
    String info = "";
    if ( item != null ) {
      String itemTitle = item.title;
      if ( itemTitle != null && itemTitle.length() > 0 ) {
        info = itemTitle;
        boolean hasArtist = item.artist != null && item.artist.length() > 0;
        boolean hasAlbum = item.album != null && item.album.length() > 0;
        boolean hasYear = item.year != null && item.year.length() > 0;
        final String SEP = ", ";
        if ( hasArtist || hasAlbum || hasYear ) {
          info += " (";
          if ( hasArtist ) {
            info += item.artist;
            if ( hasAlbum ) {
              info += SEP + item.album;
            }
            if ( hasYear ) {
              info += SEP + item.year;
            }
          } else if ( hasAlbum ) {
            info += item.album;
            if ( hasYear ) {
              info += SEP + item.year;
            }
          } else if ( hasYear ) {
            info += item.year;
          }
          info += ")";
        }
        if ( item.hasShareableUri() ) {
          if ( info.length() > 0 ) {
            info += " ";
          }
          info += item.uri;
        }
      } else {
        String itemUrl = item.uri;
        if ( itemUrl != null && itemUrl.length() > 0 ) {
          info = item.uri;
        }
      }
    }
    return getString( R.string.listening_to, info );
  }

  @Override protected String getActivityTitleForAnalytics()
  {
    return getString( R.string.Radio192009_activity_title );
  }

  @Override protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }

  @Override protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray( R.array.activity_000_classes );
  }

  @Override protected boolean isDetailActivity()
  {
    return false;
  }

  @Override protected void setContentView()
  {
    setContentView( R.layout.audio_main );
  }

  /**
   * Does nothing unless the service plays this screen's list. The title is re-read only when
   * trackTitleView is null, which playTrack and onStop force. The updater is removed before it is
   * posted so only one one-second chain runs.
   */
  private void updatePlaybackUi()
  {
    if ( audioService != null && isPlayingThisPlaylist() ) {
      if ( audioService.hasTrack() ) {
        if ( trackTitleView == null ) {
          setTrackTitle( audioService.getNowPlayingText() );
        }
        final int position = audioService.getPosition();
        if ( position != -1 ) {
          setTimeText( TimeFormatter.format( position ) );
        } else {
          setTimeText( "0:00" );
        }
        if ( audioService.isPlaying() ) {
          if ( currentTimeView != null ) {
            currentTimeView.removeCallbacks( progressUpdater );
            currentTimeView.postDelayed( progressUpdater, 1000L );
          }
        }
      } else {
        setTimeText( "0:00" );
      }
      boolean playing = audioService.isPlaying();
      updatePlayPauseButtons( playing );
    }
  }

  private void applyToolbarColor( int color )
  {
    // The button tint and text colour use baseColor. themedColor is the toolbar theme's accent for
    // that base, with baseColor kept when no theme attribute resolves.
    if ( color == -1 ) { // -1 means unknown color, so derive it from the toolbar theme
      int theme = ThemeUtils.resolveAttr( this, R.attr.toolbar_theme );
      if ( theme != 0 ) {
        baseColor = ThemeUtils.getColor( ThemeUtils.getThemeStyle( this, theme ) );
      }
    } else {
      baseColor = color;
    }

    themedColor = baseColor;
    final int theme = ThemeUtils.resolveAttr( this, R.attr.toolbar_theme );
    if ( theme != 0 ) {
      themedColor = ThemeUtils.getAccentColor( ThemeUtils.getThemeStyle( this, theme ), baseColor );
    }

    ImageView button;
    button = (ImageView) findViewById( R.id.play );
    if ( button != null ) {
      button.setColorFilter( baseColor, PorterDuff.Mode.SRC_IN );
    }
    button = (ImageView) findViewById( R.id.pause );
    if ( button != null ) {
      button.setColorFilter( baseColor, PorterDuff.Mode.SRC_IN );
    }
    TextView textView;
    textView = (TextView) findViewById( R.id.track_title );
    if ( textView != null ) {
      textView.setTextColor( baseColor );
    }
    textView = (TextView) findViewById( R.id.time_current );
    if ( textView != null ) {
      textView.setTextColor( baseColor );
    }
    button = (ImageView) findViewById( R.id.stop );
    if ( button != null ) {
      button.setColorFilter( baseColor, PorterDuff.Mode.SRC_IN );
    }
  }

  @Override protected void onToolbarSwatchReady( final int toolbarColor, final int themedColor )
  {
    // The themed colour, not the toolbar colour, becomes the base tint for the controls.
    if ( toolbarColor != -1 ) { // -1 means color unknown
      this.toolbarColor = toolbarColor;
      LinearLayout controlsLayout = (LinearLayout) findViewById( R.id.music_controls );
      if ( controlsLayout != null ) {
        controlsLayout.setBackgroundColor( this.toolbarColor );
      }
    }
    applyToolbarColor( themedColor );
  }

  private void setTrackTitle( final String title )
  {
    // statusText is updated before the view lookup so the text is kept even when the layout has no
    // title view yet.
    statusText = title;
    if ( trackTitleView == null ) {
      trackTitleView = (TextView) findViewById( R.id.track_title );
    }
    if ( trackTitleView != null ) {
      trackTitleView.setText( title );
    }
  }

  private void setTimeText( final String text )
  {
    // The view is looked up on first use; onStop does not clear this reference.
    if ( currentTimeView == null ) {
      currentTimeView = (TextView) findViewById( R.id.time_current );
    }
    if ( currentTimeView != null ) {
      currentTimeView.setText( text );
    }
  }

  private void startBlinking()
  {
    if ( blinkHelper != null ) {
      blinkHelper.start();
    }
  }

  private void stopBlinking()
  {
    // Restores VISIBLE so the time is not left hidden halfway through a blink. Does nothing while
    // the time view is unknown.
    if ( blinkHelper != null && currentTimeView != null ) {
      blinkHelper.stop();
      currentTimeView.setVisibility( View.VISIBLE );
    }
  }

  private void resetProgress()
  {
    // onStop clears seekBar, so it is looked up again here.
    if ( seekBar == null ) {
      seekBar = (SeekBar) findViewById( R.id.seekbar );
    }
    if ( seekBar != null ) {
      seekBar.setProgress( 0 );
    }
    setTimeText( "0:00" );
  }

  private boolean isCacheFileAvailable( String url )
  {
    // False when the cache service is unbound or the url is empty; otherwise it checks that the
    // cache path for the url exists on disk.
    return cacheService != null && url != null && url.length() > 0
      && new File( cacheService.getPath( url ) ).exists();
  }

  // hands the given playlist to the audio service, keeping the service's current track if it plays the same list
  private void syncServicePlaylist( Playlist newPlaylist )
  {
    // If the service holds a different playlist object for the same list, the service's current
    // track is carried into the new list. Its index is used when that slot still holds the
    // service's current item; otherwise the item is searched for by value, then by uri. Example:
    // the service plays item 4 of an older copy, and the new list has it at index 5, so indexOf
    // returns 5. A service list for another playlist is left alone, because the method returns
    // before setPlaylist.
    if ( audioService != null && newPlaylist != null ) {
      Playlist svcPlaylist = audioService.getPlaylist();
      if ( svcPlaylist != null ) {
        Playlist.prepare();
        if ( !svcPlaylist.equals( playlist ) ) {
          if ( !svcPlaylist.isSamePlaylist( newPlaylist ) ) {
            return;
          }
          int index = svcPlaylist.getCurrentIndex();
          if ( index == -1 || !AudioItem.areSame( svcPlaylist.getItem( index ), audioService.getCurrentItem() ) ) {
            AudioItem currentItem = audioService.getCurrentItem();
            if ( currentItem != null ) {
              index = newPlaylist.indexOf( currentItem );
              if ( index == -1 ) {
                index = newPlaylist.indexOfUri( currentItem.uri );
              }
            } else {
              index = -1;
            }
          }
          // An index of -1, or one outside the new list, leaves the new list's own current index
          // in place.
          if ( newPlaylist.isValidIndex( index ) ) {
            newPlaylist.setCurrentIndex( index );
          }
        }
        // Copies the live playback state so the list and its rows show what the service is doing.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist( newPlaylist );
      audioService.playerType = 3;
    }
  }

  private ServiceConnection playbackConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected( ComponentName className, IBinder binder )
    {
      // serviceRef.get() can return null, so the steps below check audioService before using it.
      audioService = (AudioService) ( (ServiceBinder) binder ).serviceRef.get();
      serviceBound = true;
      updatePlaybackUi();
      if ( audioService != null ) {
        if ( isPlayingThisPlaylist() ) {
          AudioService.PlaybackState state = audioService.getState();
          if ( state == AudioService.PlaybackState.Paused ) {
            startBlinking();
          }
        }
      }
      if ( playlist != null ) {
        if ( audioService != null ) {
          Playlist svcPlaylist = audioService.getPlaylist();
          // An idle service gets this list. When the service already plays the same list, this
          // screen takes over the service's object so the current index and state match what is
          // playing, and the adapter is pointed at it.
          if ( svcPlaylist == null || svcPlaylist.size() == 0 ) {
            // service is idle, so give it this playlist
            audioService.setPlaylist( playlist );
            audioService.playerType = 3;
            audioService.setAutoPlay( false );
          } else if ( playlist.isSamePlaylist( svcPlaylist ) ) {
            // adopt the service's playlist to keep its current track, position, etc.
            playlist = svcPlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay( false );
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if ( adapter != null ) {
              adapter.setPlaylist( svcPlaylist );
            }
          }
          // Runs after the playlist hand-off so track 0 refers to the list the service now holds.
          if ( startPlaybackPending ) {
            playTrack( 0 );
            startPlaybackPending = false;
          }
        }
      }
    }
    @Override
    public final void onServiceDisconnected( ComponentName arg0 )
    {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected( ComponentName className, IBinder binder )
    {
      // On connect, the cache service is given this screen's cache data file to queue.
      cacheService = (AudioCacheService) ( (ServiceBinder) binder ).serviceRef.get();
      cacheBound = true;
      cacheService.queueFile( "Radio192009_cache.dat" );
    }
    @Override
    public final void onServiceDisconnected( ComponentName arg0 )
    {
      cacheBound = false;
      cacheLoader = null;
    }
  };

  /**
   * The current index is set first so the list handed to the service already points at the chosen
   * track. Nothing is sent when the adapter has no item at that index or the service is unbound,
   * but the index change stays. The service is started with the track index and then bound if
   * needed; the connect callback refreshes the UI.
   */
  private void playTrack( int index )
  {
    if ( playlist != null ) {
      playlist.setCurrentIndex( index );
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem( index ) : null;
    if ( item != null && audioService != null ) {
      audioService.setPlaylist( playlist );
      audioService.playerType = 3;
      audioService.setAutoPlay( false );
      Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
      intent.putExtra( "net.mivorio.dev622020.app687577.extra.TRACK_INDEX", index );
      startService( intent );
      // Clearing the view forces updatePlaybackUi to re-read the now-playing text.
      trackTitleView = null;
      if ( !serviceBound ) {
        serviceBinding = true;
        bindService( intent, playbackConnection, Context.BIND_AUTO_CREATE );
      } else {
        updatePlaybackUi();
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override public void onReceive( Context context, Intent intent )
    {
      String action = intent.getAction();
      // Broadcasts about another playlist leave this screen untouched.
      if ( !isPlayingThisPlaylist() ) {
        return;
      }
      if ( "net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED".equals( action ) ) {
        final String playStateText = intent.getStringExtra( "net.mivorio.dev622020.app687577.extra.STATE" );
        intent.getIntExtra( "net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 0 );
        // The STATE extra must be the name of a PlaybackState constant: Enum.valueOf throws on any
        // other text.
        final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( playStateText );
        switch ( state ) {
          case Preparing:
            if ( audioService != null ) {
              String trackTitle = audioService.getNowPlayingText();
              setTrackTitle( trackTitle );
            }
            updatePlayPauseButtons( true );
            stopBlinking();
            if ( seekBar != null ) {
              seekBar.setProgress( 0 );
            }
            setTimeText( "0:00" );
            break;
          case Stopped:
            resetProgress();
            updatePlayPauseButtons( false );
            stopBlinking();
            // After a stop the title becomes empty unless it already shows no_track, which keeps
            // "played, then stopped" apart from "never played".
            if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
              setTrackTitle( "" );
            }
            break;
          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons( true );
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons( false );
            startBlinking();
            break;
          default:
            break;
        } // switch
        // Every state change redraws the rows so the row showing the current track updates.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if ( adapter != null ) {
          adapter.notifyDataSetChanged();
        }
      } else if ( "net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED".equals( action ) ) {
        if ( seekBar != null ) {
          int position = intent.getIntExtra( "net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0 );
          seekBar.setProgress( position );
          setTimeText( TimeFormatter.format( position ) );
        } else {
          int position = intent.getIntExtra( "net.mivorio.dev622020.app687577.extra.SEEK_POSITION", 0 );
          setTimeText( TimeFormatter.format( position ) );
        }
      } else if ( "net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
        // An empty or missing text shows no_track. A stop that follows real playback shows an
        // empty title instead, matching the Stopped case above.
        String displayText = intent.getStringExtra( "net.mivorio.dev622020.app687577.extra.NOW_PLAYING_TEXT" );
        if ( displayText == null || displayText.length() == 0 ) {
          displayText = getString( R.string.no_track );
        } else {
          if ( audioService != null &&
              audioService.getState() == AudioService.PlaybackState.Stopped &&
              statusText != null && !statusText.equals( getString( R.string.no_track ) )
          ) {
            displayText = ""; // empty text distinguishes the "has been played" state from the "never played" state
          }
        }
        setTrackTitle( displayText );
      } else if ( "net.mivorio.dev622020.app687577.broadcast.TRACK_CHANGED".equals( action ) ) {
        // nothing to do
      } else if ( "net.mivorio.dev622020.app687577.broadcast.ERROR".equals( action ) ) {
        String errorMessage = intent.getStringExtra( "net.mivorio.dev622020.app687577.extra.ERROR_MESSAGE" );
        if ( errorMessage != null ) {
          setTrackTitle( errorMessage );
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override public void onReceive( Context context, Intent intent )
    {
      String action = intent.getAction();
      if ( !"net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
        "net.mivorio.dev622020.app687577.SetRingtoneService.ERROR".equals( action );
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override public void onReceive( Context context, Intent intent )
    {
      boolean updateService = true;
      String action = intent.getAction();
      if ( "net.mivorio.dev622020.app687577.Radio192009.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
        // The new list goes to the service only when the service is bound and idle or holds the
        // same list; a service busy with another list keeps it.
        if ( audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist( playlist ) ) {
          updateService = false;
        }
        // The repeat and shuffle modes are read before playlist is replaced, so the new list
        // inherits the old list's settings. getPlaylistMode reads the current playlist first.
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loaded = Radio192009_PlaylistManager.getCurrentPlaylist();
        if ( loaded != null ) {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // The sync must run before the save so that the index and state carried over from the
          // service are part of what is stored.
          syncServicePlaylist( playlist );
          refreshPlaylistView();
          savePlaylist();
          if ( updateService ) {
            // updateService is true only when audioService was non-null above.
            audioService.setPlaylist( playlist );
            audioService.playerType = 3;
          }
          updatePlaybackUi();
          if ( audioService != null && isPlayingThisPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused ) {
            // Restarts the paused-state blink, because the new list may be the one the service has
            // paused.
            startBlinking();
          }
        }
      } else if ( "net.mivorio.dev622020.app687577.Radio192009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals( action ) ) {
        // When no stored playlist comes back, it is rebuilt by expanding the resources.
        expandPlaylist();
      } else if ( "net.mivorio.dev622020.app687577.Radio192009.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals( action ) ) {
        if ( audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist( playlist ) ) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist expanded = Radio192009_PlaylistManager.getCurrentPlaylist();
        if ( expanded != null ) {
          playlist = expanded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist( playlist );
          refreshPlaylistView();
          if ( updateService ) {
            audioService.setPlaylist( playlist );
            audioService.playerType = 3;
          }
        }
        // Expansion has finished, successfully or not, so the refresh spinner stops.
        hideRefreshAction();
      } else if ( !"net.mivorio.dev622020.app687577.Radio192009.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals( action )
          && "net.mivorio.dev622020.app687577.Radio192009.PlaylistManager.broadcast.ERROR".equals( action ) ) {
        // Only the ERROR broadcast reaches this branch. A failed expansion stops the spinner;
        // other statuses change nothing.
        String status = intent.getStringExtra( "net.mivorio.dev622020.app687577.PlaylistManager.extra.STATUS" );
        if ( status != null ) {
          PlaylistStatus state = PlaylistStatus.valueOf( status );
          switch ( state ) {
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override public void onReceive( Context context, Intent intent )
    {
    }
  }

  // Use runtime permissions in Android M
  // Local storage permission required to write to ringtone or notification sound
  // Write Settings permission also required to write to ringtone or notification sound
  private static final int REQUEST_PERMISSION_WRITE_STORAGE_FOR_RINGTONE = 1;
  /**
   * Request codes 1 to 3 double as pendingSoundType values and as permission request codes. 50
   * marks the return from the write-settings screen.
   */
  private static final int REQUEST_PERMISSION_WRITE_STORAGE_FOR_NOTIFICATION = 2;
  private static final int REQUEST_PERMISSION_WRITE_STORAGE_FOR_ALARM = 3;
  private static final int REQUEST_PERMISSION_WRITE_SETTINGS_RESULT = 50;

  private boolean canWriteSettings()
  {
    // From API 23 the system setting must be granted; earlier versions always allow writing.
    if ( Build.VERSION.SDK_INT >= 23 ) {
      return Settings.System.canWrite( this );
    } else {
      // no such restriction prior to Android M
      return true;
    }
  }

  private void requestWriteSettingsPermission( final int requestCode, final int trackIndex )
  {
    // The pending values are stored before the dialog so that they survive the trip through the
    // settings screen. Declining or cancelling clears them; OK opens this package's write-settings
    // page and comes back through onActivityResult.
    pendingSoundType = requestCode;
    pendingTrackIndex = trackIndex;
    final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick( DialogInterface dialog, int which )
      {
        switch ( which ) {
          case DialogInterface.BUTTON_NEGATIVE:
            pendingSoundType = -1;
            pendingTrackIndex = -1;
            break;
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
            intent.setData( Uri.parse( "package:net.mivorio.dev622020.app687577" ) );
            startActivityForResult( intent, REQUEST_PERMISSION_WRITE_SETTINGS_RESULT );
            break;
          default:
            pendingSoundType = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    };
    final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override public final void onCancel( DialogInterface dialog ) {
        pendingSoundType = -1;
        pendingTrackIndex = -1;
      }
    };
    showConfirmDialog(
      getString( R.string.write_settings_permission_request ), listener, cancelListener
    );
  }

  private void requestStoragePermission( final int requestType, final int trackIndex )
  {
    // There are three paths. The rationale dialog is followed by a permission request keyed by
    // pendingSoundType. A direct request is keyed by requestType. If the permission is already
    // granted, setAsSound runs at once and the pending values are cleared. The request codes map
    // to ringtone, notification and alarm in onRequestPermissionsResult.
    pendingSoundType = requestType;
    pendingTrackIndex = trackIndex;
    final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    int permissionCheck = ContextCompat.checkSelfPermission( this, permission );
    if ( permissionCheck != PackageManager.PERMISSION_GRANTED ) {
      if ( ActivityCompat.shouldShowRequestPermissionRationale( this, permission ) ) {
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick( DialogInterface dialog, int which )
          {
            switch ( which ) {
              case DialogInterface.BUTTON_NEGATIVE:
                pendingSoundType = -1;
                pendingTrackIndex = -1;
                break;
              case DialogInterface.BUTTON_POSITIVE:
                final String[] permissions = new String[] { permission };
                ActivityCompat.requestPermissions( Radio192009.this, permissions, pendingSoundType );
                break;
              default:
                pendingSoundType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override public final void onCancel( DialogInterface dialog ) {
            pendingSoundType = -1;
            pendingTrackIndex = -1;
          }
        };
        showConfirmDialog(
          getString( R.string.file_save_permission_request ), listener, cancelListener
        );
      } else {
        /* request the permission. */
        final String[] permissions = new String[] { permission };
        // The result arrives in onRequestPermissionsResult with requestType as its code.
        ActivityCompat.requestPermissions( this, permissions, requestType );
      }
    } else {
      switch ( requestType ) {
        case REQUEST_PERMISSION_WRITE_STORAGE_FOR_RINGTONE:
          setAsSound( trackIndex, RingtoneManager.TYPE_RINGTONE );
          break;
        case REQUEST_PERMISSION_WRITE_STORAGE_FOR_NOTIFICATION:
          setAsSound( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
          break;
        case REQUEST_PERMISSION_WRITE_STORAGE_FOR_ALARM:
          setAsSound( trackIndex, RingtoneManager.TYPE_ALARM );
          break;
        default:
          break;
      }
      pendingSoundType = -1;
      pendingTrackIndex = -1;
    }
  }

  @Override
  public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
  {
    // The track comes from pendingTrackIndex, stored before the request. A denial, or an empty
    // result, sets nothing. The pending values are cleared afterwards on every path.
    switch ( requestCode ) {
      case REQUEST_PERMISSION_WRITE_STORAGE_FOR_RINGTONE: {
        if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
          setAsSound( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
        }
        break;
      }
      case REQUEST_PERMISSION_WRITE_STORAGE_FOR_NOTIFICATION: {
        if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
          setAsSound( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
        }
        break;
      }
      case REQUEST_PERMISSION_WRITE_STORAGE_FOR_ALARM: {
        if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
          setAsSound( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
        }
        break;
      }

      default:
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        break;
    }
    pendingSoundType = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onActivityResult( int requestCode, int resultCode, Intent intent )
  {
    // Back from the settings screen, the permission is checked again. If it was granted, the
    // stored request continues to the storage permission step; otherwise it is dropped.
    if ( requestCode == REQUEST_PERMISSION_WRITE_SETTINGS_RESULT ) {
      if ( canWriteSettings() ) {
        if ( pendingSoundType != -1 && pendingTrackIndex != -1 ) {
          requestStoragePermission( pendingSoundType, pendingTrackIndex );
        }
      } else {
        pendingSoundType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult( requestCode, resultCode, intent );
  }

  private void setAsSound( int trackIndex, int soundType )
  {
    // Checks in order: external storage mounted, a playlist, an item at a valid index, not a live
    // stream, and phone service for a ringtone. Any failed check shows a toast. Only when all pass
    // is SetRingtoneService started with the item, the playlist folder and the sound type.
    final String status = Environment.getExternalStorageState();
    if ( Environment.MEDIA_MOUNTED.equals( status ) ) {
      AudioItem item = null;
      if ( playlist != null ) {
        if ( playlist.isValidIndex( trackIndex ) ) {
          item = playlist.getItem( trackIndex );
        }
        if ( item != null ) {
          if ( item.source.isLiveStream() ) {
            String name = getSoundTypeName( soundType );
            final Context context = this;
            String message = getString( R.string.unable_to_set_live_stream, name );
            Toast toast = Toast.makeText( context, message, Toast.LENGTH_LONG );
            toast.show();
          } else if ( !hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE )  {
            final Context context = this;
            String message = getString( R.string.unable_to_set_ringtone_on_wifi );
            Toast toast = Toast.makeText( context, message, Toast.LENGTH_LONG );
            toast.show();
          } else {
            Intent intent = new Intent( this, SetRingtoneService.class );
            intent.putExtra( "net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_ITEM", item );
            intent.putExtra( "net.mivorio.dev622020.app687577.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
            intent.putExtra( "net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_TYPE", soundType );
            startService( intent );
          }
        } else {
          final Context context = this;
          String message = getString( R.string.error_could_not_get_selected_item );
          Toast toast = Toast.makeText( context, message, Toast.LENGTH_LONG );
          toast.show();
        }
      } else {
        final Context context = this;
        String message = getString( R.string.error_no_playlist );
        Toast toast = Toast.makeText( context, message, Toast.LENGTH_LONG );
        toast.show();
      }
    } else {
      final Context context = this;
      String message = getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( soundType ) );
      Toast toast = Toast.makeText( context, message, Toast.LENGTH_LONG );
      toast.show();
    }
  }

  private String getSoundTypeName( int soundType )
  {
    // Throws for any type other than the three RingtoneManager constants; setAsSound only passes
    // those three.
    switch ( soundType ) {
      case RingtoneManager.TYPE_RINGTONE     :  return getString( R.string.ringtone );
      case RingtoneManager.TYPE_NOTIFICATION :  return getString( R.string.notification_sound );
      case RingtoneManager.TYPE_ALARM        :  return getString( R.string.alarm_sound );
      default:
        break;
    }
    throw new IllegalArgumentException( "Invalid type: " + soundType );
  }

  private void hideRefreshAction()
  {
    // Collapsing the action view stops the spinner, and clearing refreshPending keeps a recreated
    // menu from starting it again.
    if ( refreshItem != null ) {
      MenuItemCompat.collapseActionView( refreshItem );
    }
    refreshPending = false;
  }

  private static String getEventName()
  {
    return "Radio".toLowerCase() + "_event";
  }

  private void expandPlaylist()
  {
    // The manager takes the track resources as array ids in the extras and is told to save the
    // result. A placeholder playlist built with this screen's path, modes and owner class is set
    // on the manager before the service starts, and its result comes back as PLAYLIST_EXPANDED.
    Intent intent = new Intent(
      "net.mivorio.dev622020.app687577.Radio192009.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Radio192009_PlaylistManager.class
    );
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
    expander.path = "Radio192009/radio_playlist_687577_622020_192009";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    String className = getClass().getName();
    expander.ownerClassName = className;
    Radio192009_PlaylistManager.setCurrentPlaylist( expander.build() );
    intent.putExtra(
      "net.mivorio.dev622020.app687577.PlaylistManager.extra.FILES_RES_ID",
      R.array.Radio192009_track_files
    );
    intent.putExtra(
      "net.mivorio.dev622020.app687577.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Radio192009_track_titles
    );
    intent.putExtra(
      "net.mivorio.dev622020.app687577.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Radio192009_track_descriptions
    );
    intent.putExtra(
      "net.mivorio.dev622020.app687577.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Radio192009_track_types
    );
    intent.putExtra(
      "net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio192009_playlist.json"
    );
    intent.putExtra(
      "net.mivorio.dev622020.app687577.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
      true
    );
    startService( intent );
    showRefreshAction();
  }

  /**
   * Asks the manager to read the saved playlist file. onCreate passes one day normally and 0 when
   * track info is pending; onRestart passes one day. The outcome comes back as PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist( long maxAgeMillis )
  {
    Intent intent = new Intent(
      "net.mivorio.dev622020.app687577.Radio192009.PlaylistManager.action.LOAD", null,
      this, Radio192009_PlaylistManager.class
    );
    intent.putExtra(
      "net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio192009_playlist.json"
    );
    intent.putExtra(
      "net.mivorio.dev622020.app687577.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis
    );
    startService( intent );
  }

  private void savePlaylist()
  {
    Intent intent = new Intent(
      "net.mivorio.dev622020.app687577.Radio192009.PlaylistManager.action.SAVE", null,
      this, Radio192009_PlaylistManager.class
    );
    intent.putExtra( "net.mivorio.dev622020.app687577.PlaylistManager.extra.FILENAME", "Radio192009_playlist.json" );
    // The intent carries only the file name, so the list to write must be set on the manager
    // first.
    Radio192009_PlaylistManager.setCurrentPlaylist( playlist );
    startService( intent );
  }

  private boolean hasPhoneService()
  {
    TelephonyManager manager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
    // A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE counts as
    // none.
    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  @Override public void onCreate( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );

    setToolbarTitle( R.string.Radio192009_activity_title );

    // The controls stub is replaced by the radio layout before the button lookups below, which
    // would otherwise find nothing.
    ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
    if ( stub != null ) {
      final int layoutResource = R.layout.radio_controls;
      stub.setLayoutResource( layoutResource );
      int id = -1;
      stub.setInflatedId( id );
      View inflated = stub.inflate();
      if ( inflated == null ) {
        stub.setVisibility( View.GONE );
      }
    }

    if ( playButton == null ) {
      playButton = (ImageButton) findViewById( R.id.play );
    }
    if ( playButton != null ) {
      playButton.setOnClickListener( this );
    }
    if ( pauseButton == null ) {
      pauseButton = (ImageButton) findViewById( R.id.pause );
    }
    if ( pauseButton != null ) {
      pauseButton.setOnClickListener( this );
    }
    if ( stopButton == null ) {
      stopButton = (ImageButton) findViewById( R.id.stop );
    }
    if ( stopButton != null ) {
      stopButton.setOnClickListener( this );
    }

    recyclerView = (RecyclerView) findViewById( R.id.recycler );
    recyclerView.setHasFixedSize( true );

    layoutManager = new LinearLayoutManager( this );
    recyclerView.setLayoutManager( layoutManager );

    if ( accentColor == -1 ) {
      accentColor = ThemeColors.getThemeId( this );
    }

    boolean needItemInfo = false;
    // Restores the info dialog state and menu flags. A pending lookup or an open dialog marks the
    // item info as still needed.
    if ( savedInstanceState != null ) {
      showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
      lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
      pendingItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
      needItemInfo = pendingItem != null || showingTrackInfo; // still getting shoutcast info?
      trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
      trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
      trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
      trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
      trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
      trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
      trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
      statusText = savedInstanceState.getString( "StatusText" );
      if ( statusText != null ) {
        setTrackTitle( statusText );
      }
      refreshPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
      needRefresh = savedInstanceState.getBoolean( "NeedRefreshAction" );
      playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
    }

    startPlaybackPending = false;

    // When the manager is idle, an expandable list is loaded from the saved file; otherwise the
    // list is built at once from the resource arrays and shown.
    if ( !Radio192009_PlaylistManager.isLoadingOrExpanding( this ) ) {
      playlistExpandable = Playlist.isExpandable(
        this,
        R.array.Radio192009_track_types,
        R.array.Radio192009_track_files
      );
      if ( playlistExpandable ) {
        needRefresh = true;
        long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
        if ( showingTrackInfo || needItemInfo ) {
          maxAgeMillis = 0;
        }
        loadPlaylist( maxAgeMillis );
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
        expander.path = "Radio192009/radio_playlist_687577_622020_192009";
        expander = expander.withResources(
          this,
          R.array.Radio192009_track_files,
          R.array.Radio192009_track_titles,
          R.array.Radio192009_track_descriptions,
          R.array.Radio192009_track_types
        );
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        String className = getClass().getName();
        expander.ownerClassName = className;
        playlist = expander.build();
        refreshPlaylistView();
      }
    } else {
      // While the manager is busy no new request is made, since its broadcast will deliver the
      // list. Only a fresh start recomputes the expandable flag, and a running expansion restarts
      // the spinner.
      if ( savedInstanceState == null ) {
        playlistExpandable = Playlist.isExpandable(
          this,
          R.array.Radio192009_track_types,
          R.array.Radio192009_track_files
        );
        needRefresh = playlistExpandable;
      }
      if ( Radio192009_PlaylistManager.isExpanding( this ) ) {
        showRefreshAction();
      }
    }
    setVolumeControlStream( AudioManager.STREAM_MUSIC );

    final LinearLayout adLayout = (LinearLayout) findViewById( R.id.contentAdLayout );
    AdManager.loadBanner( this, adLayout );

    // The rotation at creation time is recorded.
    Display display = ( (WindowManager) getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
    if ( display != null ) {
      displayRotation = display.getRotation();
    }

    applyToolbarColor( -1 ); // -1 means don't know the color, so go with theme default
  }

  @Override protected boolean isParentReachable()
  {
    return activityHelper.isReachable( this, "material" );
  }

  @Override protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override protected void onRestart()
  {
    super.onRestart();
    // Only an expandable list is refreshed on return. An EXPANDED status triggers a new expansion
    // and a SAVED status a load with a one-day max age.
    if ( playlistExpandable ) {
      AdManager.refresh();
      PlaylistStatus state = Radio192009_PlaylistManager.getStatus( this );
      if ( state == PlaylistStatus.EXPANDED ) {
        expandPlaylist();
      } else if ( state == PlaylistStatus.SAVED ) {
        loadPlaylist( DateUtils.DAY_IN_MILLIS );
      }
    }
  }

  @Override public void onSaveInstanceState( Bundle outState )
  {
    super.onSaveInstanceState( outState );
    // The item is saved only while a lookup is pending, so on restore a null value means no lookup
    // is pending.
    if ( pendingItem != null ) {
      outState.putParcelable( "GettingTrackInfo", pendingItem );
    }
    outState.putString( "LastBad7Html", lastBadHtml );
    outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
    if ( showingTrackInfo ) {
      // The scroll offset is read from the live dialog view, because trackInfoScrollY is only
      // updated here.
      if ( trackInfoView != null ) {
        View content = trackInfoView.findViewById( R.id.scrollview );
        if ( content != null ) {
          trackInfoScrollY = content.getScrollY();
          outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
        }
      }
    }
    outState.putString( "TrackInfoTitle", trackInfoTitle );
    outState.putString( "TrackInfoAlbum", trackInfoAlbum );
    outState.putString( "TrackInfoArtist", trackInfoArtist );
    outState.putString( "TrackInfoYear", trackInfoYear );
    outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
    outState.putString( "TrackInfoDescription", trackInfoDescription );
    outState.putBoolean( "StartProgressWhenActionReady", refreshPending );
    outState.putBoolean( "NeedRefreshAction", needRefresh );
    outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
    outState.putString( "StatusText", statusText );
  }

  @Override protected void onStart()
  {
    super.onStart();

    playerType = PodcastPreferences.getDefaultPlayMode( this );

    // The START intent carries the player type. Binding is skipped while a bind is already live or
    // in progress.
    if ( !serviceBound && !serviceBinding ) {
      serviceBinding = true;
      Intent intent = new Intent( "net.mivorio.dev622020.app687577.audio.action.START", null, this, AudioService.class );
      intent.putExtra(
        "net.mivorio.dev622020.app687577.extra.PLAYER_TYPE",
        3
      );
      bindService( intent, playbackConnection, Context.BIND_AUTO_CREATE );
    }
    // Each receiver is created and registered only when its field is null; onStop unregisters it
    // and nulls the field, which keeps registration one-to-one.
    if ( audioReceiver == null ) {
      IntentFilter filter = new IntentFilter( "net.mivorio.dev622020.app687577.broadcast.STATE_CHANGED" );
      filter.addAction( "net.mivorio.dev622020.app687577.broadcast.NOW_PLAYING_TEXT_CHANGED" );
      filter.addAction( "net.mivorio.dev622020.app687577.broadcast.POSITION_CHANGED" );
      filter.addAction( "net.mivorio.dev622020.app687577.broadcast.TRACK_CHANGED" );
      filter.addAction( "net.mivorio.dev622020.app687577.broadcast.ERROR" );
      filter.addCategory( Intent.CATEGORY_DEFAULT );
      audioReceiver = new AudioServiceReceiver();
      if ( audioReceiver != null ) {
        registerReceiver( audioReceiver, filter );
      }
    }
    if ( ringtoneReceiver == null ) {
      IntentFilter filter = new IntentFilter( "net.mivorio.dev622020.app687577.SetRingtoneService.RINGTONE_SET" );
      filter.addAction( "net.mivorio.dev622020.app687577.SetRingtoneService.ERROR" );
      filter.addCategory( Intent.CATEGORY_DEFAULT );
      ringtoneReceiver = new SetRingtoneReceiver();
      if ( ringtoneReceiver != null ) {
        registerReceiver( ringtoneReceiver, filter );
      }
    }
    if ( playlistReceiver == null ) {
      IntentFilter filter = new IntentFilter( "net.mivorio.dev622020.app687577.Radio192009.PlaylistManager.broadcast.PLAYLIST_LOADED" );
      filter.addAction( "net.mivorio.dev622020.app687577.Radio192009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
      filter.addAction( "net.mivorio.dev622020.app687577.Radio192009.PlaylistManager.broadcast.PLAYLIST_SAVED" );
      filter.addAction( "net.mivorio.dev622020.app687577.Radio192009.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
      filter.addAction( "net.mivorio.dev622020.app687577.Radio192009.PlaylistManager.broadcast.ERROR" );
      filter.addCategory( Intent.CATEGORY_DEFAULT );
      playlistReceiver = new PlaylistManagerReceiver();
      if ( playlistReceiver != null ) {
        registerReceiver( playlistReceiver, filter );
      }
    }
    // Updates the playback UI with whatever the service already reports.
    updatePlaybackUi();
  }

  @Override protected void onPause()
  {
    super.onPause();
    // Saves the scroll row and playback position on every pause so they are kept if the process
    // ends.
    savePlaylistPosition();
    retainingInstance = false;
  }

  private void savePlaylistPosition()
  {
    if ( layoutManager != null ) {
      // Saves the first fully visible row, using 0 when none is fully visible. refreshPlaylistView
      // scrolls back to it. The playback state and current track go to the same private
      // preferences, and commit writes them synchronously.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if ( listIndex == -1 ) {
        listIndex = 0;
      }
      android.content.SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
      if ( prefs != null ) {
        android.content.SharedPreferences.Editor editor = prefs.edit();
        if ( editor != null ) {
          editor.putInt( "listIndex", listIndex );
          if ( playlist != null ) {
            editor.putString( "playerState", playlist.playbackState.name() );
            editor.putInt( "currentTrack", playlist.getCurrentIndex() );
          }
          editor.commit();
        }
      }
    }
  }

  @Override protected void onStop()
  {
    super.onStop();
    // Skips saving while the manager is already saving or expanding.
    if ( playlistExpandable && !Radio192009_PlaylistManager.isSavingOrExpanding( this ) ) {
      savePlaylist();
    }
    if ( cacheSyncTask != null ) {
      cacheSyncTask.cancel( true );
      cacheSyncTask = null;
    }
    // Unbinds even when the bind has not completed yet, since bindService was already called.
    if ( serviceBound || serviceBinding ) {
      unbindService( playbackConnection );
      serviceBound = false;
      serviceBinding = false;
    }
    if ( audioReceiver != null ) {
      unregisterReceiver( audioReceiver );
      audioReceiver = null;
    }
    if ( ringtoneReceiver != null ) {
      unregisterReceiver( ringtoneReceiver );
      ringtoneReceiver = null;
    }
    if ( playlistReceiver != null ) {
      unregisterReceiver( playlistReceiver );
      playlistReceiver = null;
    }
    // The view references are cleared so they are looked up again on the next start.
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
    if ( blinkHelper != null ) {
      blinkHelper.stop();
    }
    // Ends the one-second updater chain and leaves the time visible in case a blink had hidden it.
    if ( currentTimeView != null ) {
      currentTimeView.removeCallbacks( progressUpdater );
      currentTimeView.setVisibility( View.VISIBLE );
    }
  }

  @Override protected void onDestroy()
  {
    super.onDestroy();
    // A running lookup is cancelled, and the service reference is dropped along with the pending
    // item.
    if ( trackInfoTask != null ) {
      trackInfoTask.cancel( true );
      trackInfoTask = null;
    }
    pendingItem = null;
    audioService = null;
  }

  @Override protected void onUserLeaveHint() { }

  @Override public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override protected void onResume()
  {
    super.onResume();
  }

  @Override
  public boolean onPrepareOptionsMenu( Menu menu )
  {
    return super.onPrepareOptionsMenu( menu );
  }

  @Override
  protected void onRestoreInstanceState( Bundle savedInstanceState )
  {
    super.onRestoreInstanceState( savedInstanceState );
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the instance is kept across a configuration change; onPause clears the mark.
    retainingInstance = true;
    Object obj = super.onRetainCustomNonConfigurationInstance();
    return obj;
  }

  @Override public boolean onCreateOptionsMenu( Menu menu )
  {
    MenuInflater inflater = getMenuInflater();

    inflater.inflate( R.menu.radio_list_options_menu, menu );

    // When shown, share is forced into the action bar with its icon; otherwise the item is
    // removed.
    if ( shareMenuVisible ) {
      MenuItem item = menu.findItem( R.id.share );
      if ( item != null ) {
        item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
        if ( item != null ) {
          item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
          item.setIcon( R.drawable.ic_share_black_24dp );
        }
      }
    } else {
      menu.removeItem( R.id.share );
    }

    // The refresh item is kept only when a refresh is possible, and a spinner requested before the
    // menu existed starts now.
    if ( needRefresh ) {
      refreshItem = menu.findItem( R.id.refresh );
      if ( refreshPending ) {
        showRefreshAction();
      }
    } else {
      refreshItem = null;
      menu.removeItem( R.id.refresh );
    }

    boolean result = super.onCreateOptionsMenu( inflater, menu, false );
    return result;
  }

  private Playlist.ShuffleMode getPlaylistMode()
  {
    // Takes the first available of: this screen's list, the service's mode, SEQUENTIAL.
    Playlist.ShuffleMode shuffleMode = null;
    if ( shuffleMode == null ) {
      if ( playlist != null ) {
        shuffleMode = playlist.shuffleMode;
      } else if ( audioService != null ) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  @Override public boolean onOptionsItemSelected( MenuItem item )
  {
    boolean handled = false;
    switch ( item.getItemId() ) {
      case R.id.share: {
        // With a track in the service, the text is "listening to" the now-playing text, followed
        // by the shareable uri, if any. Without one, it is the local current item's listening
        // text. Empty text falls back to the accent theme's display name.
        String listeningTo = "";
        if ( audioService != null && audioService.hasTrack() ) {
          String title = audioService.getNowPlayingText();
          if ( title != null && title.length() > 0 && !title.equals( getString( R.string.no_track ) ) ) {
            listeningTo = getString( R.string.listening_to, title );
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if ( audioItem != null && audioItem.hasShareableUri() ) {
            if ( listeningTo.length() > 0 ) {
              listeningTo += " ";
            }
            listeningTo += audioItem.uri;
          }
        } else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
          AudioItem audioItem = playlist.getCurrentItem();
          String listeningText = getListeningText( audioItem );
          listeningTo = listeningText;
        }
        String extraText = listeningTo;
        if ( extraText.length() == 0 ) {
          extraText = getString( R.string.listening_to, ThemeColors.getDisplayName( this, accentColor ) );
        }
        Intent intent = new Intent( Intent.ACTION_SEND );
        intent.setType( "text/plain" );
        intent.putExtra( Intent.EXTRA_TEXT, extraText );
        startActivity( intent );
        handled = true;
        break;
      }
      case R.id.stop:
        if ( audioService != null ) {
          // Asks the service to stop and always reports the item as handled.
          Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
          startService( intent );
        }
        handled = true;
        break;
      case R.id.refresh:
        // The scroll row is saved first so the list returns to it after the expanded list arrives.
        savePlaylistPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
        break;
      case R.id.repeat_mode_off:
        // The repeat items count as handled only when a playlist exists.
        if ( playlist != null ) {
          setRepeatMode( Playlist.RepeatMode.OFF, null );
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if ( playlist != null ) {
          setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if ( playlist != null ) {
          setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
          handled = true;
        }
        break;
      case R.id.goto_current_track:
        String message = getString( R.string.no_current_track );
        Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
        handled = true;
        break;
      default:
        break;
    }
    if ( !handled ) {
      handled = super.onOptionsItemSelected( item );
    }
    return handled;
  }

  @Override public boolean onContextItemSelected( MenuItem item )
  {
    // The item id is the row position set in onCreateTrackContextMenu; -1 means no row and goes to
    // super.
    int itemId = item.getItemId();
    if ( itemId == -1 ) {
      return super.onContextItemSelected( item );
    }
    switch ( item.getGroupId() ) {
      case 1:
        // For each sound type the settings permission is checked first. If it is missing, the
        // settings dialog runs first, and the storage step follows in onActivityResult.
        if ( ringtoneAllowed ) {
          if ( canWriteSettings() ) {
            requestStoragePermission( REQUEST_PERMISSION_WRITE_STORAGE_FOR_RINGTONE, itemId );
            break;
          }
          requestWriteSettingsPermission( REQUEST_PERMISSION_WRITE_STORAGE_FOR_RINGTONE, itemId );
        }
        break;
      case 2:
        if ( notificationAllowed ) {
          if ( canWriteSettings() ) {
            requestStoragePermission( REQUEST_PERMISSION_WRITE_STORAGE_FOR_NOTIFICATION, itemId );
            break;
          }
          requestWriteSettingsPermission( REQUEST_PERMISSION_WRITE_STORAGE_FOR_NOTIFICATION, itemId );
        }
        break;
      case 3:
        if ( alarmAllowed ) {
          if ( canWriteSettings() ) {
            requestStoragePermission( REQUEST_PERMISSION_WRITE_STORAGE_FOR_ALARM, itemId );
            break;
          }
          requestWriteSettingsPermission( REQUEST_PERMISSION_WRITE_STORAGE_FOR_ALARM, itemId );
        }
        break;
      case 4:
        if ( shareAllowed ) {
          Intent intent;
          if ( playlist != null ) {
            AudioItem audioItem = playlist.getItem( itemId );
            if ( audioItem != null ) {
              String listeningText = getListeningText( audioItem );
              // An empty listening text falls back to the accent theme's display name, as in the
              // share menu item.
              String extraText = listeningText.length() == 0
                ? getString( R.string.listening_to, ThemeColors.getDisplayName( this, accentColor ) )
                : listeningText;
              intent = new Intent( Intent.ACTION_SEND );
              intent.setType( "text/plain" );
              intent.putExtra( Intent.EXTRA_TEXT, extraText );
            } else {
              Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
              intent = null;
            }
          } else {
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            intent = null;
          }
          if ( intent != null ) {
            startActivity( intent );
          }
        }
        break;
      case 6:
        if ( playlist != null ) {
          AudioItem audioItem = playlist.getItem( itemId );
          if ( audioItem != null ) {
            audioItem.source.isLiveStream();
            // The item is stored before the dialog so that onPrepareDialog for the progress dialog
            // can start its lookup.
            pendingItem = audioItem;
            showDialog( 3 );
          }
        }
        break;
      case 11:
        if ( playlist != null ) {
          AudioItem audioItem = playlist.getItem( itemId );
          // Downloads apply only to downloadable items that are not live streams. A bound cache
          // service is called directly; otherwise a DOWNLOAD intent starts AudioCacheService, with
          // autoplay on for group 11 and off for group 12.
          if ( audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream() ) {
            if ( cacheService != null ) {
              cacheService.download( audioItem.uri, false, true );
            } else {
              Intent intent = new Intent( "net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(), AudioCacheService.class );
              intent.putExtra( "net.mivorio.dev622020.app687577.extra.FROM_URI", audioItem.uri );
              intent.putExtra( "net.mivorio.dev622020.app687577.extra.AUTOPLAY", true );
              startService( intent );
            }
            getEventName();
            getActivityTitleForAnalytics();
          }
        }
        break;
      case 12:
        if ( playlist != null ) {
          AudioItem audioItem = playlist.getItem( itemId );
          if ( audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream() ) {
            if ( cacheService != null ) {
              cacheService.download( audioItem.uri, false, false );
              break;
            }
            Intent intent = new Intent( "net.mivorio.dev622020.app687577.AudioCache.action.DOWNLOAD",
              null, getApplicationContext(), AudioCacheService.class );
            intent.putExtra( "net.mivorio.dev622020.app687577.extra.FROM_URI", audioItem.uri );
            intent.putExtra( "net.mivorio.dev622020.app687577.extra.AUTOPLAY", false );
            startService( intent );
          }
        }
        break;
      case 13:
        // Cancelling needs a bound cache service; without one nothing happens.
        if ( playlist != null && cacheService != null ) {
          AudioItem audioItem = playlist.getItem( itemId );
          if ( audioItem != null ) {
            cacheService.cancelDownload( audioItem.uri );
          }
        }
        break;
      case 14:
        playTrack( itemId );
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case 15:
        playTrack( itemId );
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case 16:
        // Pause and stop act only when the row is the current track of the list the service is
        // playing.
        if ( audioService != null && playlist != null
            && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) ) {
          audioService.playerType = 3;
          audioService.setAutoPlay( false );
          startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
        }
        break;
      case 17:
        if ( audioService != null && playlist != null
            && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) ) {
          audioService.playerType = 3;
          audioService.setAutoPlay( false );
          startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
        }
        break;
      case 18:
        if ( audioService != null && playlist != null ) {
          boolean changed;
          // The current track of the service's list is reset to the start and its cached progress
          // cleared. For any other row only the cached progress is cleared, so nothing changes
          // when the cache service is unbound.
          if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) ) {
            audioService.playerType = 3;
            audioService.setAutoPlay( false );
            audioService.resetPosition();
            if ( cacheService != null ) {
              cacheService.setProgress( playlist.getUri( itemId ), 0 );
            }
            changed = true;
          } else if ( cacheService != null ) {
            cacheService.setProgress( playlist.getUri( itemId ), 0 );
            changed = true;
          } else {
            changed = false;
          }
          if ( changed ) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if ( adapter != null ) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19:
        if ( playlist != null ) {
          AudioItem audioItem = playlist.getItem( itemId );
          if ( audioItem != null ) {
            if ( cacheService != null ) {
              // A bound cache service deletes the file directly; otherwise a DELETE intent starts
              // AudioCacheService.
              cacheService.deleteCachedFile( audioItem.uri );
              break;
            }
            Intent intent = new Intent( "net.mivorio.dev622020.app687577.AudioCache.action.DELETE", null,
              getApplicationContext(), AudioCacheService.class );
            intent.putExtra( "net.mivorio.dev622020.app687577.extra.FROM_URI", audioItem.uri );
            startService( intent );
          }
        }
        break;
      default:
        return super.onContextItemSelected( item );
    }
    // Every group handled above reports the item as consumed, even when its checks failed.
    return true;
  }

  @Override public void onClick( View v )
  {
    if ( v != null ) {
      int id = v.getId();
      if ( id == R.id.play ) {
        if ( audioService != null ) {
          // The list is handed over before play so the index sent refers to it; with no playlist,
          // index 0 is sent.
          audioService.setPlaylist( playlist );
          audioService.playerType = 3;
          Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
          int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
          intent.putExtra( "net.mivorio.dev622020.app687577.extra.TRACK_INDEX", currentIndex );
          intent.putExtra( "net.mivorio.dev622020.app687577.extra.PLAYER_TYPE", 3 );
          startService( intent );
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if ( id == R.id.pause ) {
        if ( audioService != null ) {
          Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
          startService( intent );
        }
      } else if ( id == R.id.stop ) {
        if ( audioService != null ) {
          Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
          startService( intent );
        }
      } else if ( id == R.id.prev ) {
        // While the service plays this list, previous and next go to the service. Otherwise only
        // the local cursor moves and the rows are redrawn, with no playback.
        if ( isPlayingThisPlaylist() ) {
          Intent intent = new Intent( audioService.getPrevAction(), null, this, audioService.getClass() );
          startService( intent );
        } else {
          if ( playlist != null ) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if ( adapter != null ) {
              adapter.notifyDataSetChanged();
            }
          } else {
            String message = getString( R.string.error_no_playlist );
            Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
          }
        }
      } else if ( id == R.id.next ) {
        if ( isPlayingThisPlaylist() ) {
          Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
          startService( intent );
        } else {
          if ( playlist != null ) {
            playlist.advance( Playlist.AdvanceReason.MANUAL );
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if ( adapter != null ) {
              adapter.notifyDataSetChanged();
            }
          } else {
            String message = getString( R.string.error_no_playlist );
            Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
          }
        }
      } else if ( id == R.id.indicator_shuffle ) {
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ) {
          setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
        } else {
          setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
        }
      } else if ( id == R.id.indicator_repeat ) {
        // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for the new
        // mode.
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch ( repeatMode ) {
          case OFF:
            setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
            break;
          case ONE_TRACK:
            setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
            break;
          case ALL_TRACKS:
            setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
            break;
          default:
            break;
        }
      }
    }
  }

  private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String message )
  {
    // Both this screen's list and the service's list are updated, so the change applies whichever
    // one plays next. The mode is then stored under PLAYLIST_MODE in the shared preference file. A
    // null message, as the menu passes, skips the toast.
    if ( playlist != null ) {
      playlist.shuffleMode = shuffleMode;
    }
    Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
    if ( svcPlaylist != null ) {
      svcPlaylist.shuffleMode = shuffleMode;
    }
    SharedPreferences prefs = getSharedPreferences( "net.mivorio.dev622020.app687577.AudioActivity", Context.MODE_PRIVATE );
    if ( prefs != null ) {
      SharedPreferences.Editor editor = prefs.edit();
      if ( editor != null ) {
        editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
        editor.commit();
      }
    }

    if ( message != null && message.length() > 0 ) {
      showToast( message );
    }
  }

  private void refreshPlaylistView()
  {
    // The adapter is created once and then only given the new list, which keeps scrolling and row
    // views. The saved scroll row is then applied.
    if ( recyclerView != null ) {
      if ( recyclerView.getAdapter() == null ) {
        recyclerView.setAdapter( new PlaylistAdapter(
          this, this, this, playlist, R.layout.audio_list_row_radio192009
        ) );
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ( adapter != null ) {
          adapter.setPlaylist( playlist );
        }
      }
      android.content.SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
      if ( prefs != null ) {
        int currentIndex = prefs.getInt( "listIndex", 0 );
        if ( layoutManager != null ) {
          layoutManager.scrollToPosition( currentIndex );
        }
      }
      // A pending start plays track 0 only when the service is stopped, or paused on another list;
      // the pending flag is cleared either way.
      if ( startPlaybackPending && playlist != null && audioService != null ) {
        boolean servicingThisPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
        if ( audioService.isStopped() || ( audioService.isPaused() && !servicingThisPlaylist ) ) {
          playTrack( 0 );
        }
        startPlaybackPending = false;
      }
    }
  }

  private void showToast( String message )
  {
    // Empty messages are skipped; otherwise the shared toast's text is replaced and shown again.
    if ( message != null && message.length() > 0 ) {
      if ( toast == null ) {
        toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
      }
      if ( toast != null ) {
        toast.setText( message );
        toast.show();
      }
    }
  }

  private void setRepeatMode( Playlist.RepeatMode repeatMode, String message )
  {
    // The service takes the mode through its setter and the local list through its field. The mode
    // is then stored under REPEAT_MODE.
    if ( audioService != null ) {
      audioService.setRepeatMode( repeatMode );
    }
    if ( playlist != null ) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences prefs = getSharedPreferences( "net.mivorio.dev622020.app687577.AudioActivity", Context.MODE_PRIVATE );
    if ( prefs != null ) {
      SharedPreferences.Editor editor = prefs.edit();
      if ( editor != null ) {
        editor.putString( "REPEAT_MODE", repeatMode.name() );
        editor.commit();
      }
    }
    if ( message != null && message.length() > 0 ) {
      showToast( message );
    }
  }

  private void showConfirmDialog(
    String message,
    DialogInterface.OnClickListener listener,
    DialogInterface.OnCancelListener cancelListener
  ) {
    // Both buttons share one listener, which tells them apart by the which argument; cancel goes
    // to the separate cancel listener.
    AlertDialog.Builder builder = new AlertDialog.Builder( this )
    .setMessage( message )
    .setPositiveButton( android.R.string.ok, listener )
    .setNegativeButton( android.R.string.cancel, listener )
    .setOnCancelListener( cancelListener )
    ;
    Dialog dialog = builder.create();
    dialog.show();
  }

  private void updatePlayPauseButtons( boolean playing )
  {
    // Pause shows only while this screen's list is playing; in every other case play shows.
    // Exactly one of the two is visible.
    boolean playingThis = playing && isPlayingThisPlaylist();
    if ( playButton == null ) {
      playButton = (ImageButton) findViewById( R.id.play );
    }
    if ( playButton != null ) {
      if ( playingThis ) {
        playButton.setVisibility( View.GONE );
      } else {
        playButton.setVisibility( View.VISIBLE );
      }
    }
    if ( pauseButton == null ) {
      pauseButton = (ImageButton) findViewById( R.id.pause );
    }
    if ( pauseButton != null ) {
      if ( playingThis ) {
        pauseButton.setVisibility( View.VISIBLE );
      } else {
        pauseButton.setVisibility( View.GONE );
      }
    }
  }

  private void showRefreshAction()
  {
    // Without the menu item the request is remembered, and onCreateOptionsMenu starts the spinner.
    if ( refreshItem != null ) {
      MenuItemCompat.expandActionView( refreshItem );
      refreshPending = false;
    } else {
      // menu not ready yet, retried in onCreateOptionsMenu()
      refreshPending = true;
    }
  }

  @Override protected Dialog onCreateDialog( int id )
  {
    Dialog dialog = null;
    AlertDialog.Builder builder;
    // These are managed dialogs: each is built once per id, and onPrepareDialog runs before every
    // showing. removeDialog(3) discards the progress dialog so the next request builds it afresh.
    switch ( id ) {
      case 2: // track info dialog
        LayoutInflater factory = LayoutInflater.from( this );
        trackInfoView = factory.inflate( R.layout.audio_track_info, null );
        builder = new AlertDialog.Builder( this );
        builder
          .setCancelable( true )
          .setView( trackInfoView )
          .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick( DialogInterface dialog, int whichButton )
              {
                showingTrackInfo = false;
              }
            }
          )
          .setOnCancelListener( new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel( DialogInterface dialogInterface )
              {
                showingTrackInfo = false;
              }
            }
          )
        ;
        dialog = builder.create();
        break;
      case 3: // getting track info dialog
        ProgressDialog progress = new ProgressDialog( this );
        dialog = progress;
        progress.setMessage( getString( R.string.getting_track_info ) );
        progress.setIndeterminate( true );
        // Cancelling the progress dialog stops the lookup and drops its item, so a late result has
        // no pending item.
        progress.setOnCancelListener( new DialogInterface.OnCancelListener() {
          @Override public final void onCancel( DialogInterface dialog ) {
            if ( trackInfoTask != null ) {
              trackInfoTask.cancel( true );
              trackInfoTask = null;
              pendingItem = null;
              removeDialog( 3 );
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog( id );
        break;
    }
    return dialog;
  }

  @Override protected void onPrepareDialog( int id, Dialog dialog )
  {
    super.onPrepareDialog( id, dialog );
    switch ( id ) {
      case 2: // track info
        // Each section (artist, album, year, stream status, description) shows its heading,
        // divider and text only when its text is non-empty; the title falls back to
        // track_has_no_title.
        if ( showingTrackInfo && trackInfoView != null ) {
          TextView textView = (TextView) trackInfoView.findViewById( R.id.title_text );
          if ( textView != null ) {
            if ( trackInfoTitle != null && trackInfoTitle.length() > 0 ) {
              textView.setText( trackInfoTitle );
            } else {
              textView.setText( getString( R.string.track_has_no_title ) );
            }
          }
          View heading = trackInfoView.findViewById( R.id.artist_heading );
          View line = trackInfoView.findViewById( R.id.artist_line );
          textView = (TextView) trackInfoView.findViewById( R.id.artist_text );
          boolean hasText = trackInfoArtist != null && trackInfoArtist.length() > 0;
          if ( hasText ) {
            if ( heading != null ) {
              heading.setVisibility( View.VISIBLE );
            }
            if ( line != null ) {
              line.setVisibility( View.VISIBLE );
            }
            if ( textView != null ) {
              textView.setText( trackInfoArtist );
              textView.setVisibility( View.VISIBLE );
            }
          } else {
            if ( heading != null ) {
              heading.setVisibility( View.GONE );
            }
            if ( line != null ) {
              line.setVisibility( View.GONE );
            }
            if ( textView != null ) {
              textView.setVisibility( View.GONE );
            }
          }
          heading = trackInfoView.findViewById( R.id.album_heading );
          line = trackInfoView.findViewById( R.id.album_line );
          textView = (TextView) trackInfoView.findViewById( R.id.album_text );
          hasText = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
          if ( hasText ) {
            if ( heading != null ) {
              heading.setVisibility( View.VISIBLE );
            }
            if ( line != null ) {
              line.setVisibility( View.VISIBLE );
            }
            if ( textView != null ) {
              textView.setText( trackInfoAlbum );
              textView.setVisibility( View.VISIBLE );
            }
          } else {
            if ( heading != null ) {
              heading.setVisibility( View.GONE );
            }
            if ( line != null ) {
              line.setVisibility( View.GONE );
            }
            if ( textView != null ) {
              textView.setVisibility( View.GONE );
            }
          }
          heading = trackInfoView.findViewById( R.id.year_heading );
          line = trackInfoView.findViewById( R.id.year_line );
          textView = (TextView) trackInfoView.findViewById( R.id.year_text );
          hasText = trackInfoYear != null && trackInfoYear.length() > 0;
          if ( hasText ) {
            if ( heading != null ) {
              heading.setVisibility( View.VISIBLE );
            }
            if ( line != null ) {
              line.setVisibility( View.VISIBLE );
            }
            if ( textView != null ) {
              textView.setText( trackInfoYear );
              textView.setVisibility( View.VISIBLE );
            }
          } else {
            if ( heading != null ) {
              heading.setVisibility( View.GONE );
            }
            if ( line != null ) {
              line.setVisibility( View.GONE );
            }
            if ( textView != null ) {
              textView.setVisibility( View.GONE );
            }
          }
          heading = trackInfoView.findViewById( R.id.shoutcast_heading );
          line = trackInfoView.findViewById( R.id.shoutcast_line );
          textView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
          hasText = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
          if ( hasText ) {
            if ( heading != null ) {
              heading.setVisibility( View.VISIBLE );
            }
            if ( line != null ) {
              line.setVisibility( View.VISIBLE );
            }
            if ( textView != null ) {
              textView.setText( trackInfoShoutcast );
              textView.setVisibility( View.VISIBLE );
            }
          } else {
            if ( heading != null ) {
              heading.setVisibility( View.GONE );
            }
            if ( line != null ) {
              line.setVisibility( View.GONE );
            }
            if ( textView != null ) {
              textView.setVisibility( View.GONE );
            }
          }
          heading = trackInfoView.findViewById( R.id.description_heading );
          line = trackInfoView.findViewById( R.id.description_line );
          textView = (TextView) trackInfoView.findViewById( R.id.description_text );
          hasText = trackInfoDescription != null && trackInfoDescription.length() > 0;
          if ( hasText ) {
            if ( heading != null ) {
              heading.setVisibility( View.VISIBLE );
            }
            if ( line != null ) {
              line.setVisibility( View.VISIBLE );
            }
            if ( textView != null ) {
              textView.setText( trackInfoDescription );
              textView.setVisibility( View.VISIBLE );
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
              if ( scrollView != null ) {
                // The scroll is posted so it runs after the dialog lays out its content; scrolling
                // earlier would have nothing to scroll.
                scrollView.post( new Runnable() {
                  @Override public final void run() {
                    scrollView.scrollTo( 0, trackInfoScrollY );
                  }
                });
              }
            }
          } else {
            if ( heading != null ) {
              heading.setVisibility( View.GONE );
            }
            if ( line != null ) {
              line.setVisibility( View.GONE );
            }
            if ( textView != null ) {
              textView.setVisibility( View.GONE );
            }
          }
        }
        break;
      case 3: // getting track info
        final AudioItem item = pendingItem;
        if ( item != null ) {
          if ( item.source.isLiveStream() ) {
            // A live stream whose uri equals lastBadHtml is not fetched again, and the dialog
            // opens with empty stream info. Otherwise ShoutcastInfoTask fetches it through the
            // callback.
            if ( isNewBadHtml( item.uri ) ) {
              pendingItem = item;
              Radio192009_ShoutcastCallback callback = new Radio192009_ShoutcastCallback( this, item );
              ShoutcastInfoTask task = new ShoutcastInfoTask( callback );
              trackInfoTask = task;
              String uri = item.uri;
              task.execute( new String[] { uri } );
            } else { // don't fetch stream info again if it already failed to return valid data
              showTrackInfo( item, ShoutcastInfo.empty() );
            }
          } else if ( item.isAsset() ) {
            pendingItem = item;
            Radio192009_TrackInfoCallback callback = new Radio192009_TrackInfoCallback( this, item );
            AssetTrackInfoTask task = new AssetTrackInfoTask( callback );
            trackInfoTask = task;
            try {
              final String fileName = item.uri;
              final String folderName = playlist != null ? playlist.folder : null;
              String pathName = fileName;
              // The asset path is the playlist folder joined to the uri. Example: folder "music"
              // and uri "a.mp3" give "music/a.mp3"; a null or empty folder leaves "a.mp3".
              if ( folderName != null && !"".equals( folderName ) ) {
                pathName = folderName + "/" + fileName;
              }
              AssetFileDescriptor afd = getAssets().openFd( pathName );
              task.execute( new AssetFileDescriptor[] { afd } );
            } catch ( IOException ex ) { // asset doesn't exist
              ex.printStackTrace();
              trackInfoTask = null;
              pendingItem = null;
              if ( mainHandler != null ) {
                mainHandler.post( new Radio192009_ShowTrackInfoRunnable( this, item ) );
              }
            }
          } else {
            pendingItem = item;
            Radio192009_TrackInfoCallback callback = new Radio192009_TrackInfoCallback( this, item );
            RemoteTrackInfoTask task = new RemoteTrackInfoTask( callback );
            trackInfoTask = task;
            String uri = item.uri;
            task.execute( new String[] { uri } );
          }
        } else {
          // With no pending item, the failure runnable is posted instead of a lookup.
          if ( mainHandler != null ) {
            mainHandler.post( new Radio192009_TrackInfoFailedRunnable( this ) );
          }
        }
        break;
      default:
        break;
    }
  }

  /** Ends the pending lookup; the track-info helpers call it when their result is in. */
  void clearTrackInfoLookup()
  {
    // Clears the same state that showTrackInfo clears.
    trackInfoTask = null;
    pendingItem = null;
  }

  /** A new track's info is shown from the top. */
  void resetTrackInfoScroll()
  {
    // Reset to 0 so the dialog opens at the top for the next item.
    trackInfoScrollY = 0;
  }

  /** Called by the helpers before the info dialog opens; this screen has nothing else to prepare. */
  void prepareTrackInfoDialog()
  {
  }

  private boolean isNewBadHtml( String url )
  {
    // False for a null url; true when the url differs from the last stream that returned unusable
    // data.
    return url != null && !url.equals( lastBadHtml );
  }

  void showTrackInfo( final AudioItem item, final ShoutcastInfo info )
  {
    // The lookup state is cleared at once, and the dialog work is posted to mainHandler so it runs
    // on the main thread whichever thread calls this.
    trackInfoTask = null;
    pendingItem = null;
    if ( mainHandler != null ) {
      mainHandler.post( new Runnable() {
        @Override public final void run() {
          removeDialog( 3 );
          // Stream details are used only when info is not the ShoutcastInfo.empty() instance. The
          // title gains the current song after two line separators when the song title is
          // non-empty. A non-zero status reads as online, and the listener counts and bitrate
          // follow, one per line.
          if ( info != null && info != ShoutcastInfo.empty() ) {
            String br = System.getProperty( "line.separator" );
            String description = info.getSongTitle();
            if ( description.length() > 0 ) {
              trackInfoTitle = item.title + br + br + description;
            } else {
              trackInfoTitle = item.title;
            }
            String live;
            int online = info.status;
            if ( online != 0 ) {
              live = getString( R.string.metadata_status_online );
            } else {
              live = getString( R.string.metadata_status_offline );
            }
            trackInfoShoutcast =
              live +
              br +
              getString(
                R.string.metadata_current_listeners,
                info.currentListeners,
                info.uniqueListeners
              ) +
              br +
              getString( R.string.metadata_peak_listeners, info.peakListeners ) +
              br +
              getString( R.string.metadata_max_listeners, info.maxListeners ) +
              br +
              getString( R.string.metadata_bitrate, info.bitrate )
            ;
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are cleared, so the dialog shows only the title, stream and
          // description sections.
          trackInfoArtist = "";
          trackInfoAlbum  = "";
          trackInfoYear   = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          // Dialog 2 is shown only after the fields are set, because onPrepareDialog reads them.
          showDialog( 2 );
          isNewBadHtml( item.uri );
        }
      });
    }
  }

  // brings the cache states of the playlist's items in line with the cache files and the player
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Must be set before execute; the background loop reads the activity's playlist and services
     * through it.
     */
    Radio192009 activity;

    @Override protected final Object doInBackground( Object[] params )
    {
      boolean changed;
      // For each playlist item the cache entry is aligned. A completed entry whose file is
      // missing, or whose cache is disabled, is marked incomplete. A QUEUED entry is downloaded
      // when auto-download is on. A PLAYING or STREAMING entry that is not the service's current
      // track becomes STOPPED. The current track then takes PLAYING, STREAMING or PAUSED from the
      // service.
      if ( activity.playlist != null && activity.cacheService != null ) {
        boolean storageReady = CachePreferences.isCacheEnabled();
        boolean canDownload = CachePreferences.isAutoDownloadEnabled();
        if ( activity.audioService != null ) {
          boolean samePlaylist = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
          // When the service plays another list, AudioItem.empty() takes the place of the current
          // item in the comparisons below.
          AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          // isCancelled is checked before each item, so a cancel from onStop ends the loop early.
          for ( int i = 0; i < count && !isCancelled(); i++ ) {
            AudioItem audioItem = activity.playlist.getItem( i );
            if ( audioItem != null ) {
              String url = audioItem.uri;
              boolean isCurrent = audioItem.isSameAs( currentItem );
              if ( activity.cacheService.contains( url ) ) {
                CacheItem cacheItem = activity.cacheService.getItem( url );
                if ( cacheItem.completed && !( storageReady && activity.isCacheFileAvailable( url ) ) ) {
                  activity.cacheService.setCompleted( url, false );
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                if ( canDownload && state == CacheItem.CacheState.QUEUED ) {
                  if ( audioItem.isDownloadable() && !audioItem.source.isLiveStream() ) {
                    activity.cacheService.download( audioItem.uri, false, false );
                  }
                } else if ( ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING )
                    && ( !samePlaylist || !isCurrent ) ) {
                  activity.cacheService.setStatus( url, CacheItem.CacheState.STOPPED );
                  changed = true;
                }
              }
              if ( samePlaylist && isCurrent ) {
                if ( activity.audioService.isPlaying() ) {
                  if ( activity.audioService.isStreaming() ) {
                    activity.cacheService.setStatus( url, CacheItem.CacheState.STREAMING );
                    changed = true;
                  } else {
                    activity.cacheService.setStatus( url, CacheItem.CacheState.PLAYING );
                    changed = true;
                  }
                } else if ( activity.audioService.isPaused() ) {
                  activity.cacheService.setStatus( url, CacheItem.CacheState.PAUSED );
                  changed = true;
                }
              }
            }
          }
        } else {
          // With no service bound, only the completion check runs.
          int count = activity.playlist.size();
          changed = false;
          for ( int i = 0; i < count && !isCancelled(); i++ ) {
            AudioItem audioItem = activity.playlist.getItem( i );
            if ( audioItem != null ) {
              String url = audioItem.uri;
              if ( activity.cacheService.contains( url ) && activity.cacheService.getItem( url ).completed
                  && !( storageReady && activity.isCacheFileAvailable( url ) ) ) {
                activity.cacheService.setCompleted( url, false );
                changed = true;
              }
            }
          }
        }
      } else {
        changed = false;
      }
      // The flag reports whether any entry changed, which decides whether the rows are redrawn.
      return new Boolean( changed );
    }

    @Override protected final void onCancelled() {}

    @Override protected final void onPostExecute( Object result )
    {
      Boolean changed = (Boolean) result;
      // Rows are redrawn only when something changed and the task was not cancelled.
      if ( !isCancelled() && changed && activity.recyclerView != null ) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if ( adapter != null ) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

}
