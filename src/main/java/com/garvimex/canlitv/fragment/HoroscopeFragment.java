/*
 * Shows a fixed list of the twelve zodiac signs in a ListView, each with a Turkish name, a
 * drawable and a daily-horoscope page URL. Tapping a row passes that HoroscopeItem to
 * Main.showHoroscope. The list is a field that is cleared and refilled on every onCreateView, so
 * recreating the view never duplicates rows.
 */
package com.garvimex.canlitv.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garvimex.canlitv.R;
import com.garvimex.canlitv.activity.Main;

import app.listing.HoroscopeAdapter;
import app.listing.HoroscopeItem;

import java.util.ArrayList;
import java.util.List;

public class HoroscopeFragment extends BaseTabFragment {
	private List<HoroscopeItem> horoscopes = new ArrayList<HoroscopeItem>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Activity activity = getActivity();
		View rootView = inflater.inflate(R.layout.maintab_fragment_horoscope, container, false);
		if(activity!=null) {
			HoroscopeAdapter adapter = new HoroscopeAdapter(activity,horoscopes);
			ListView mainListView = rootView.findViewById(R.id.horoscopeList);
			mainListView.setAdapter(adapter);
			// The row position indexes horoscopes directly, so the list order must match what the
			// adapter shows; the cast requires the host activity to be Main.
			mainListView.setOnItemClickListener((parent, view, position, id) -> {
				((Main)activity).showHoroscope(horoscopes.get(position));
			});
			// The list is filled after the adapter is attached, so notifyDataSetChanged at the end
			// is what makes the rows appear.
			horoscopes.clear();
			horoscopes.add(new HoroscopeItem("Koç",R.drawable.koc,"https://www.gunlukburc.net/gunluk-burc-yorumlari/koc.html"));
			horoscopes.add(new HoroscopeItem("Boğa",R.drawable.boga,"https://www.gunlukburc.net/gunluk-burc-yorumlari/boga.html"));
			horoscopes.add(new HoroscopeItem("İkizler",R.drawable.ikizler,"https://www.gunlukburc.net/gunluk-burc-yorumlari/ikizler.html"));
			horoscopes.add(new HoroscopeItem("Yengeç",R.drawable.yengec,"https://www.gunlukburc.net/gunluk-burc-yorumlari/yengec.html"));
			horoscopes.add(new HoroscopeItem("Aslan",R.drawable.aslan,"https://www.gunlukburc.net/gunluk-burc-yorumlari/aslan.html"));
			horoscopes.add(new HoroscopeItem("Başak",R.drawable.basak,"https://www.gunlukburc.net/gunluk-burc-yorumlari/basak.html"));
			horoscopes.add(new HoroscopeItem("Terazi",R.drawable.terazi,"https://www.gunlukburc.net/gunluk-burc-yorumlari/terazi.html"));
			horoscopes.add(new HoroscopeItem("Akrep",R.drawable.akrep,"https://www.gunlukburc.net/gunluk-burc-yorumlari/akrep.html"));
			horoscopes.add(new HoroscopeItem("Yay",R.drawable.yay,"https://www.gunlukburc.net/gunluk-burc-yorumlari/yay.html"));
			horoscopes.add(new HoroscopeItem("Oğlak",R.drawable.oglak,"https://www.gunlukburc.net/gunluk-burc-yorumlari/oglak.html"));
			horoscopes.add(new HoroscopeItem("Kova",R.drawable.kova,"https://www.gunlukburc.net/gunluk-burc-yorumlari/kova.html"));
			horoscopes.add(new HoroscopeItem("Balık",R.drawable.balik,"https://www.gunlukburc.net/gunluk-burc-yorumlari/balik.html"));
			adapter.notifyDataSetChanged();
		}
		return rootView;
	}
}
