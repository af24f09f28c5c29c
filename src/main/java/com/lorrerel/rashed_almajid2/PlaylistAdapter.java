/*
 * Binds a Playlist, which may be absent at first or swapped later, to RecyclerView rows built by
 * RowHolder. The item count and the items come straight from the playlist, so a null playlist
 * shows an empty list. Each bind and each long press reads the track's state again from the shared
 * cache that AudioCacheService keeps under the name "audio_cache.dat". A change in the cache
 * therefore shows only once rows are bound again. Taps and long presses reach the screen through
 * the two listener interfaces, with the row's adapter position.
 */
package com.lorrerel.rashed_almajid2;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The album screen's track list: one row per playlist item, from the album's row layout, showing
 * its title (android.R.id.text1) and description (android.R.id.text2), with the track's state in the
 * cache the screens select when it has one; the current item's row is activated, which its
 * background shows. A tap goes to the ItemClickListener, a long press opens
 * the context menu that the ContextMenuCreator fills, followed by the row's cache and playback entries.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuCreator {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener itemClickListener;
	private final ContextMenuCreator contextMenuCreator;
	private final int rowLayoutRes;
	/**
	 * Null until a playlist is given. Every reader checks for null, except the row code, which
	 * only runs for positions below getItemCount.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuCreator contextMenuCreator, Playlist playlist, int rowLayoutRes) {
		this.inflater=LayoutInflater.from(context);
		this.itemClickListener=itemClickListener;
		this.contextMenuCreator=contextMenuCreator;
		this.playlist=playlist;
		this.rowLayoutRes=rowLayoutRes;
	}

	public AudioItem getItem(int position) {
		return playlist!=null?playlist.getItem(position):null;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist=playlist;
		// The items, the count and the current index may all differ, so every row is bound again.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist!=null?playlist.size():0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// Only reached for positions below getItemCount, so both the playlist and the item are
		// present here.
		AudioItem item=getItem(position);
		holder.title.setText(item.title);
		AudioCacheMap cache=AudioCacheService.getCache("audio_cache.dat");
		// When the cache has not been loaded yet, the track counts as not cached.
		CacheItem.CacheState state=cache!=null?cache.getState(item.uri):CacheItem.CacheState.NONE;
		// For example, a track in state DOWNLOADING with the description "Part 1" shows "Part 1
		// (downloading)".
		holder.description.setText(state==CacheItem.CacheState.NONE?item.description:item.description+" ("+state.name().toLowerCase()+")");
		// Set on every bind, so a change of the current track shows only after the rows are
		// notified.
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			title=(TextView)row.findViewById(android.R.id.text1);
			description=(TextView)row.findViewById(android.R.id.text2);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// The position at the time of the tap, which is -1 (RecyclerView.NO_POSITION) while
			// the row is being removed.
			itemClickListener.onItemClick(getAdapterPosition());
		}

		/**
		 * After the album's own entries, offers the cache and playback groups 11 to 19 that fit the
		 * track's state in the cache; the album's onContextItemSelected runs them on the row's index.
		 */
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			// The screen's own entries are added even for position -1; the cache and playback
			// entries below need a real item.
			int position=getAdapterPosition();
			contextMenuCreator.onCreateItemContextMenu(menu, position);
			AudioItem item=position>=0?getItem(position):null;
			if (item==null) return;
			AudioCacheMap cache=AudioCacheService.getCache("audio_cache.dat");
			CacheItem.CacheState state=cache!=null?cache.getState(item.uri):CacheItem.CacheState.NONE;
			// Whether a cached copy exists is asked apart from the state; the play, restart and
			// delete entries depend on it.
			boolean downloaded=cache!=null&&cache.isCached(item.uri);
			boolean loading=state==CacheItem.CacheState.QUEUED||state==CacheItem.CacheState.DOWNLOADING;
			boolean current=playlist.isCurrentIndex(position);
			// Download is offered only for downloadable tracks that are not live streams. Queueing
			// also needs the track to be neither cached nor already queued or downloading.
			if (item.isDownloadable()&&!item.type.isLiveStream()) {
				// The group id names the action and the item id carries the row, so the screen
				// acts on the right track.
				menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download);
				if (!downloaded&&!loading) menu.add(12, position, Menu.NONE, R.string.audio_context_menu_queue_download);
			}
			if (loading) menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
			// There is always exactly one play entry: group 15 plays the cached copy, group 14 the
			// track itself.
			menu.add(downloaded?15:14, position, Menu.NONE, downloaded?R.string.audio_context_menu_play_cached:R.string.audio_context_menu_play);
			if (current) {
				menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
				menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
			}
			// Playing from the start needs something to restart: the current track or a cached
			// copy.
			if (current||downloaded) menu.add(18, position, Menu.NONE, R.string.audio_context_menu_play_from_start);
			if (downloaded) menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_cache);
		}
	}
}
