/*
 * Shows a fixed table of regions and their cities as a two-level expandable list, and hands the
 * tapped choice back to the previous screen. An anonymous adapter reads group titles and children
 * straight from the rows of mCityInfoList. In each row, index 0 is the group title and the
 * remaining entries are the children, so the adapter and the click handler both apply the same
 * offset of one. onCreateContentView supplies the layout. onViewCreated then attaches the adapter
 * and a child-click listener that packs the province and city into an Intent, sets it as an OK
 * result and navigates back.
 */
package com.tq.healthdoctor.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.tq.healthdoctor.R;
import com.tq.healthdoctor.utils.FragmentManagerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

public class CityListFragment extends TopBarFragment {

	/**
	 * Extra keys under which the chosen province and city are stored in the result Intent; whoever
	 * reads the result must look them up with these same keys.
	 */
	public static final String KEY_PROVINCE = "province";
	public static final String KEY_CITY = "city";
	
	@InjectView(R.id.expandable_list_view)
	private ExpandableListView mExpandableListView;
	private List<Map<String, String>> mGroupData = new ArrayList<Map<String,String>>();
	private List<List<Map<String, String>>> mChildData = new ArrayList<List<Map<String,String>>>();
	
	/**
	 * Works purely by position: getGroup and getChild return null and every id is 0, so nothing
	 * can be looked up by object or id, and all lookups index mCityInfoList. The field is declared
	 * below, but it is only read when the list calls the adapter, after construction has filled
	 * it.
	 */
	private BaseExpandableListAdapter mAdapter = new BaseExpandableListAdapter() {
		
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
		@Override
		public boolean hasStableIds() {
			// Every group and child id is 0, so ids cannot identify items and are reported as not
			// stable.
			return false;
		}
		
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {
			TextView view = null;
			// Reuses a recycled row when the list offers one; both branches cast to TextView, so
			// the row layouts must have a TextView as their root.
			if(convertView != null) {
				view = (TextView)convertView;
			}else {
				final LayoutInflater inflater = LayoutInflater.from(getActivity());
				view = (TextView)inflater.inflate(R.layout.province_list_item, null);
			}
			
			// A recycled view keeps whatever background it had last time, so both branches must
			// set one; the highlighted drawable marks an expanded group.
			if(isExpanded) {
				view.setBackgroundResource(R.drawable.grid_view_item_bg_hl);
			}else {
				view.setBackgroundResource(R.drawable.grid_view_item_bg_n);
			}
			// Column 0 of each row is the group title.
			view.setText(mCityInfoList[groupPosition][0]);
			return view;
		}
		
		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}
		
		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}
		
		@Override
		public int getGroupCount() {
			return mCityInfoList.length;
		}
		
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			TextView view = null;
			if(convertView != null) {
				view = (TextView)convertView;
			}else {
				final LayoutInflater inflater = LayoutInflater.from(getActivity());
				view = (TextView)inflater.inflate(R.layout.city_list_item, null);
			}
			
			// Child positions start at 0 but children start at column 1, so group 2 child 0 reads
			// column 1 of row 2.
			view.setText(mCityInfoList[groupPosition][childPosition + 1]);
			return view;
		}
		
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}
		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}
		
		// Row 1 has 2 entries and so shows 1 child; row 2 has 23 entries and so shows 22 children;
		// a row holding only a title would show none.
		@Override
		public int getChildrenCount(int groupPosition) {
			// first entry of each row is the group title
			return mCityInfoList[groupPosition].length - 1;
		}
	};
	
	/**
	 * Each row is a group title followed by its children. Most province rows put "全省范围" as the
	 * first child, which the click handler turns into the province name. Single-city rows repeat
	 * the title as their only child.
	 */
	private String[][] mCityInfoList = {
			 { "热点城市 *",  "北京市", "上海市", "广州市", "深圳市", "济南市", "石家庄", "太原市", "杭州市", "成都市", "郑州市" },
             { "北京市",  "北京市" }, 
             { "广东省",  "全省范围", "广州市", "深圳市", "东莞市", "汕头市", "珠海市", "佛山市", "韶关市", "潮州市", "河源市", "惠州市", "江门市", "揭阳市", "茂名市", "梅州市", "清远市", "汕尾市", "阳江市", "云浮市", "湛江市", "肇庆市", "中山市" }, 
             { "河南省", "全省范围", "郑州市", "洛阳市", "漯河市", "安阳市", "鹤壁市", "济源市", "焦作市", "南阳市", "平顶山市", "濮阳市", "三门峡市", "商丘市", "新乡市", "信阳市", "许昌市", "周口市", "驻马店市"},
             { "江苏省", "全省范围", "南京市", "苏州市", "无锡市", "南通市", "扬州市", "徐州市", "常州市", "淮安市", "连云港市", "宿迁市", "泰州市", "盐城市", "镇江市"},
             { "山东省", "全省范围", "济南市", "青岛市", "烟台市", "潍坊市", "临沂市", "东营市", "滨州市", "德州市", "菏泽市", "济宁市", "莱芜市", "聊城市", "日照市", "泰安市", "威海市", "枣庄市", "淄博市"},
             { "河北省", "全省范围", "石家庄市", "保定市", "唐山市", "廊坊市", "秦皇岛市", "沧州市", "承德市", "邯郸市", "衡水市", "邢台市", "张家口市" },
             { "福建省", "全省范围", "福州市", "厦门市", "莆田市", "泉州市", "三明市", "龙岩市", "南平市", "宁德市", "漳州市" }, 
             { "浙江省", "全省范围", "杭州市", "宁波市", "温州市", "湖州市", "嘉兴市", "金华市", "丽水市", "衢州市", "绍兴市", "台州市", "舟山市" },
             { "上海市", "上海市" },
             { "四川省", "全省范围", "成都市", "绵阳市", "德阳市", "阿坝藏族羌族在自治州", "巴中市", "达州市", "甘孜藏族自治州", "广安市", "广元市", "乐山市", "凉山彝族自治州", "泸州市", "眉山市", "内江市", "南充市", "攀枝花市", "遂宁市", "雅安市", "宜宾市", "资阳市", "自贡市"},
             { "湖南省", "全省范围", "长沙市", "湘潭市", "张家界市", "株洲市", "益阳市", "常德市", "郴州市", "衡阳市", "怀化市", "娄底市", "邵阳市", "湘西土家族苗族自治州", "永州市", "岳阳市" },
             { "湖北省", "全省范围", "武汉市", "鄂州市", "恩施土家族苗族自治州", "黄冈市", "黄石市", "荆门市", "荆州市", "潜江市", "神农架林区", "十堰市", "随州市", "天门市", "仙桃市", "咸宁市", "襄樊市", "孝感市", "宜昌市" },
             { "安徽省", "全省范围", "合肥市", "蚌埠市", "马鞍山市", "芜湖市", "安庆市", "亳州市", "巢湖市", "池州市", "滁州市", "阜阳市", "淮北市", "淮南市", "黄色市", "六安市", "宿州市", "铜陵市", "宣城市" },
             { "辽宁省", "全省范围", "沈阳市", "大连市", "抚顺市", "铁岭市", "丹东市", "鞍山市", "本溪市", "朝阳市", "阜新市", "葫芦岛市", "锦州市", "辽阳市", "盘锦市", "营口市" },
             { "吉林省", "全省范围", "长春市", "吉林市", "通化市", "白城市", "白山市", "辽源市", "四平市", "松原市", "延边朝鲜族自治州" },
             { "陕西省", "全省范围", "西安市", "咸阳市", "延安市", "安康市", "宝鸡市", "汉中市", "商洛市", "铜川市", "渭南市", "榆林市" },
             { "山西省", "全省范围", "太原市", "大同市", "晋城市", "长治市", "晋中市", "临汾市", "吕梁市", "朔州市", "忻州市", "阳泉市", "运城市" },
             { "江西省", "全省范围", "南昌市", "宜春市", "九江市", "抚州市", "赣州市", "吉安市", "景德镇市", "萍乡市", "上饶市", "新余市", "鹰潭市" },
             { "黑龙江省", "全省范围", "哈尔滨市", "大庆市", "牡丹江市", "七台河市", "佳木斯市", "大兴安岭地区", "鹤岗市", "黑河市", "鸡西市", "齐齐哈尔市", "双鸭山市", "绥化市", "伊春市" },
             { "重庆市", "重庆市" },
             { "云南省", "全省范围", "昆明市", "丽江市", "保山市", "楚雄彝族自治州", "大理白族自治州", "德宏傣族景颇族自治州", "地庆藏族自治州", "红河哈尼族彝族自治州", "临沧市", "怒江傈僳族自治州", "曲靖市", "普洱市", "文山壮族苗族自治州", "西双版纳傣族自治州", "玉溪市", "邵通市" },
             { "天津市", "天津市" },
             { "贵州省", "全省范围", "贵州市", "六盘水市", "安顺市", "毕节地区", "黔东南苗族侗族自治州", "黔南布依族苗族自治州", "黔西南布依族苗族自治州", "铜仁地区", "遵义市" },
             { "甘肃省", "全省范围", "兰州市", "酒泉市", "平凉市", "白银市", "定西市", "甘南藏族自治州", "嘉峪关市", "金昌市", "临夏回族自治州", "陇南市", "庆阳市", "天水市", "武威市", "张掖市" },
             { "内蒙古自治区", "全省范围", "呼和浩特市", "赤峰市", "阿拉善盟", "巴彦淖尔市", "包头市", "鄂尔多斯市", "呼伦贝尔市", "通辽市", "乌海市", "乌兰察布市", "锡林郭勒市", "兴安盟" }, 
             { "广西壮族自治区", "全省范围", "南宁市", "桂林市", "柳州市", "百色市", "北海市", "崇左市", "防城港市", "贵港市", "河池市", "贺州市", "来宾市", "钦州市", "梧州市", "玉林市" }, 
             { "新疆维吾尔自治区", "全省范围", "乌鲁木齐市", "和田市", "哈密市", "石河子市", "阿克苏市", "阿拉尔市", "阿勒泰市", "阿图什市", "博乐市", "昌吉市", "阜康市", "喀什市", "克拉玛依市", "库尔勒市", "奎屯市", "米泉市", "塔城市", "图木舒克市区", "吐鲁番市", "乌苏市", "五家渠市", "伊宁市" }, 
             { "青海区", "全省范围", "西宁市", "果洛藏族自治州", "海北藏族自治州", "海东地区", "海南藏族自治州", "海西蒙古族藏族自治州", "黄南藏族自治州", "玉树藏族自治州" }, 
             { "海南省", "全省范围", "海口市", "三亚市", "白沙黎族自治县", "保亭黎族苗族自治县", "昌江黎族自治县", "澄迈县", "儋州市", "安定县", "东方市", "乐东黎族自治县", "临高县", "陵水黎族自治县", "琼海市", "琼中黎族苗族自治县", "屯昌县", "万宁市", "文昌市", "五指山市", },
             { "宁夏回族自治区", "全省范围", "银川市", "石嘴山市", "固原市", "吴忠市", "中卫市", },
             { "西藏自治区", "全省范围", "拉萨市", "阿里地区", "昌都地区",  "林芝地区", "那曲地区", "日喀则地区", "山南地区" }, 
             { "台湾省", "全省范围", "台北市", "高雄市", "高雄县", "花莲县", "基隆市", "嘉义市", "嘉义县", "苗栗县", "南投县", "澎湖县", "屏东县", "台北县", "台东县", "台南县", "台中市", "台中县", "桃园县", "新竹市", "新竹县", "宜兰县", "云林县", "彰化县" },
             { "澳门特别行政区",  "澳门特别行政区" },             
             { "香港特别行政区",  "香港特别行政区" }, 
    };
	
	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the caller places the returned view itself.
		return inflater.inflate(R.layout.fragment_city_list, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setTitle("城市列表");
		
		mExpandableListView.setAdapter(mAdapter);
		// Only child taps produce a result; tapping a group just expands or collapses it, using
		// the list's default handling.
		mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {
				// Indexes by position, not by the id argument, since the adapter reports every id
				// as 0.
				String province = mCityInfoList[groupPosition][0];
				String city = mCityInfoList[groupPosition][childPosition + 1];
				// Picking the whole-province entry returns the province as the city too: for group
				// 2, child 0, the city "全省范围" becomes "广东省", so both extras hold the same name.
				if("全省范围".equals(city)) {
					city = province;
				}
				Intent result = new Intent();
				result.putExtra(KEY_PROVINCE, province);
				result.putExtra(KEY_CITY, city);
				// The result is stored before leaving, so it is already set when this fragment is
				// popped.
				setResult(Activity.RESULT_OK, result);
				FragmentManagerUtil.goBack(getFragmentManager());
				// Returning true marks the click as handled.
				return true;
			}
		});
	}
}
