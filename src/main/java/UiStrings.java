/**
 * Centralized UI text strings (Chinese).
 */
public final class UiStrings {

	// -----------------------------------------------------------------
	// Menu & navigation
	// -----------------------------------------------------------------

	/** Menu items: High Scores, Best Times, Recommended Games, Statistics, This Game's Statistics */
	public static final String[] menuItems = {
		"得分榜",
		"最好时间榜",
		"推荐游戏",
		"统计",
		"本游戏统计",
	};

	/** Back, OK, and the prompt for the player's name */
	public static final String back = "返回";
	public static final String ok = "确定";
	public static final String namePrompt = "请输入您的名字";

	// -----------------------------------------------------------------
	// Stats screen
	// -----------------------------------------------------------------

	/** Labels for the statistics screen */
	public static final String[] statLabels = {
		"最好级别：",
		"最高得分：",
		"平均得分：",
		"最低得分：",
		"游戏已经开始：",
		"日期",
		"  上次游戏开始",
	};

	/** Alternative set of statistics labels */
	public static final String[] levelLabels = {
		"最高级别：",
		"高级",
		" 得分",
		"平均",
		"得分：",
		"低级：",
		" 得分：",
		"游戏已经开始：",
		"日期",
		"  上次游戏开始",
	};
}
