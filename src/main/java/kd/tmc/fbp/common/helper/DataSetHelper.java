package kd.tmc.fbp.common.helper;

import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.tmc.fbp.common.dataset.SplitByFilterExtDataSetBuilder;

/**
 * DataSet的工具类
 *
 */
public class DataSetHelper {
	
	private static final int DEFAULT_COPIES = 2;
	
	/**
	 * 按过滤表达式拆分DataSet
	 * 
	 * @param dataSet				原始DataSet
	 * @param filterExprs			过滤表达式数组
	 * @param params				表达式内引用的参数值
	 * @param includeOthers			是否将其他行也放入新DataSet
	 * @return	拆分后的DataSet数组
	 */
	public static DataSet[] splitByFilter(DataSet dataSet,String[] filterExprs,Map<String,Object>params, boolean includeOthers) {
		if(dataSet instanceof AbstractDataSet ) {
			AbstractDataSet ads = (AbstractDataSet)dataSet;
			ads.checkClosed();
		}
		return new SplitByFilterExtDataSetBuilder(dataSet,filterExprs,params, includeOthers).split();
	}
	
	/**
	 * 把一个dataSet复制成多个包含同样数据的dataSet，默认是2份
	 * @param srcDs				原始dataSet
	 * @return	结果dataSet
	 */
	public static DataSet[] copy(DataSet srcDs){
		return copy(srcDs, DEFAULT_COPIES);
	}
	
	/**
	 * 把一个dataSet复制成多个包含同样数据的dataSet
	 * @param srcDs				原始dataSet
	 * @param copies			目标个数
	 * @return	结果dataSet
	 */
	public static DataSet[] copy(DataSet srcDs, int copies){
		if(copies < 2){
			throw new IllegalArgumentException("copies must be greater than 2");
		}
		String[] express = new String[copies];
		for(int i = 0; i < copies; i++){
			express[i] = "true";
		}
		return srcDs.splitByFilter(express, false);
	}
	
	/**
	 * 构建一个空数据集
	 * @param rowMeta			结构元数据
	 * @return 空的数据集
	 */
	public static DataSet createEmptyDataSet(RowMeta rowMeta) {
		return createEmptyDataSet(rowMeta.getFieldNames(), rowMeta.getDataTypes());
	}
	
	/**
	 * 构建一个空数据集
	 * @param fieldNames		字段名
	 * @param dataTypes			字段类型
	 * @return 空的数据集
	 */
	public static DataSet createEmptyDataSet(String[] fieldNames, DataType[] dataTypes) {
		RowMeta rowMeta = new RowMeta(fieldNames, dataTypes);
		return Algo.create("EmptyDataSet").createDataSetBuilder(rowMeta)
				.build();
	}
}
