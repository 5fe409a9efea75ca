/*
 * Holds the string keys and default values for session user fields, REST path templates, paging,
 * sorting and search parameters, request headers and folder settings.
 */
package bee.cloud.service.core.util;

/**
 * 系统相关常量
 *
 */
public final class Constants {

    private Constants() {
    }

    public static final String USER_ID = "user_id";

    public static final String PERSON_ID = "person_id";

    public static final String USERNAME = "username";

    public static final String ROLE = "role";

    public static final String PASSWORD = "password";

    public static final String IS_LOGIN = "is_login";

    public static final String JSESSIONID = "jsessionid";

    /**
     * Written in the {name: regex} path-template form, so the first segment matches either
     * services or servlet.
     */
    public static final String RESTFUL_ROOT_PATH = "/{root: services|servlet}";

    public static final String RESTFUL_PUB_PATH = "/pub";

    public static final String RESTFUL_MANAGE_PATH = "/manage";

    public static final String RESTFUL_ROOT_PUBLIC_PATH = "/{root: services1|servlet1}";

    /**
     * Appends /manage to the same template as the public root, so private paths sit one level
     * below it.
     */
    public static final String RESTFUL_ROOT_PRIVATE_PATH = "/{root: services1|servlet1}/manage";

    /** 分页局部信息 */
    public static final String PAGESIZE = "pagesize";

    public static final String PAGE = "page";

    /**
     * A paging value matched with the pagesize key, as PAGENO_DEFAULT is with pageno.
     */
    public static final int PAGESIZE_DEFAULT = 20;

    public static final String PAGENO = "pageno";

    public static final String ROWS = "rows";

    public static final int PAGENO_DEFAULT = 1;

    /** 在datagrid中返回数据数的key值 */
    public static final String TOTAL = "total";

    public static final String CONDITION = "condition";

    /** 页面查询的关键字 */
    public static final String CND = "cnd";

    /** 排序字段 */
    public static final String ORDERFIELD = "orderfield";

    public static final String FIELDS = "fields";

    public static final String ASC = "asc";

    public static final String DESC = "desc";

    public static final String SORT = "sort";

    public static final String SEARCH = "search";

    /** 客户端来源ip */
    public static final String X_FORWARDED_FOR = "x-forwarded-for";

    public static final String HOST = "host";

    /** 客户端信息 */
    public static final String USER_AGENT = "user-agent";

    /** 文件上传目录 */
    public static final String UPLOAD_FOLDER = "upload_folder";

    public static final String PAGE_HTML_FOLDER = "page_html_folder";

    public static final String TAG_INDEX_FOLDER = "tag_index_folder";

    public static final String USER_INDEX_FOLDER = "user_index_folder";

}
