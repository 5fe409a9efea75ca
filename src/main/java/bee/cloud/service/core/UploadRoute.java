/*
 * Receives uploaded files from a servlet request and turns them into temp-file-backed FileItem
 * objects. go() picks one of two Up strategies by content type: a raw application/octet-stream
 * body is read by Up5 as one file named from the Content-Disposition header, anything else goes to
 * Up4, which parses multipart form data with Commons FileUpload. Both strategies filter by count,
 * blocked suffixes and allowed suffixes through the Check helpers, using limits that Param reads
 * from BConfig once per UploadRoute, and collect in-memory Item objects. go() then writes each
 * Item's bytes to a new temp file and wraps it with its name, size, content type and suffix.
 */
package bee.cloud.service.core;

import bee.cloud.config.BConfig;
import bee.tool.Tool;
import bee.tool.checker.Checker;
import bee.tool.err.BeeException;
import bee.tool.file.FileItem;
import bee.tool.string.Format;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class UploadRoute {

    /**
     * The inner classes Param, Check, Up4 and Up5 read these fields, so the request and param must
     * be set before go() builds an Up.
     */
    private HttpServletRequest request;
    private Param param;
    private Check check;

    public UploadRoute( HttpServletRequest request ) {
        this.request = request;
        this.param = new Param();
        this.check = new Check();
    }

    /**
     * 上传入口
     *
     */
    public List<FileItem> go(){
        //上传处理模式的判断
        boolean isHtml5 = "application/octet-stream".equals( request.getContentType() );

        // Only an exact content type of application/octet-stream selects Up5; a type with extra
        // parameters falls to Up4, whose constructor rejects any non-multipart request with
        // IllegalArgumentException.
        Up up = isHtml5 ? new Up5() : new Up4();
        up.go();
        //接收上传文件集合
        List<Item> items = up.getList();

        List<FileItem> fileitems = new ArrayList<>();
        // Each item becomes its own temp file with the _temp prefix and .tmp suffix; a failure
        // creating or writing any one aborts the whole call with a BeeException.
        items.forEach( item -> {
            FileItem fitem = new FileItem();
            try {
                File _file = File.createTempFile("_temp", ".tmp");
                Tool.FileOperate.write(_file, item.getInputStream());
                fitem.setFile( _file );
                fitem.setContentType( item.contentType );
                fitem.setName( item.name );
                fitem.setSize( item.size );
                // FileItem's type receives the suffix, not Item.type, so the type Checker derives
                // in Up5 is not carried into the result.
                fitem.setType( item.suffix );
                fileitems.add( fitem );
            } catch( Exception e ) {
                throw new BeeException( e );
            }
        } );

        return fileitems;
    }




    /**
     * 上传文件基础信息
     *
     */
    public class Item {
        //文件名
        String name;
        //文件大小（字节）
        int size;
        //文件类型
        String type;
        //文件字节
        byte[] bytes;
        //文件后缀
        String suffix;
        //文件的内容类型
        String contentType;

        /**
         * Each call wraps the same byte array in a fresh stream, so the content can be read more
         * than once.
         */
        public InputStream getInputStream(){
            return new ByteArrayInputStream( bytes );
        }

        /**
         * Buffers the entire stream as bytes, so every accepted file is held in memory until go()
         * writes it to its temp file.
         */
        public Item setInputStream(InputStream inputStream){
            this.bytes = Tool.inputStream2Byte( inputStream );
            return this;
        }
    }

    /**
     * 上传基础参数配置
     *
     */
    class Param {
        //限制类型
        String[] limitedTypes;
        //允许类型
        String[] allowedTypes;
        //允许数量
        int allowedCount;
        //最大内存
        int maxMemorySize;
        //最大尺寸
        int maxSize;

        /**
         * Defaults apply when a key is absent: 32768 bytes kept in memory before the parser spills
         * to disk, 2097152 bytes (2 MB) per file, suffixes jsp, php, asp, js and css blocked,
         * every suffix allowed through "*", and one file per request.
         */
        private Param(){
            maxMemorySize = BConfig.asInt( Key.MAX_MEMORY_SIZE , 1024 * 32 );
            maxSize = BConfig.asInt( Key.MAX_SIZE , 1024 * 1024 * 2 );
            limitedTypes = Format.strToStrArr( BConfig.asText( Key.LIMITED_TYPES , "jsp,php,asp,js,css" ) );
            allowedTypes = Format.strToStrArr( BConfig.asText( Key.ALLOWED_TYPES , "*" ) );
            allowedCount = BConfig.asInt( Key.ALLOWED_COUNT , 1 );
        }
    }

    /**
     * 上传检查
     *
     */
    class Check {
        /**
         * 判断类型是否在限制列表中
         *
         */
        boolean isLimitedType( String type ){
            //限制类型数组
            assert param.limitedTypes != null;
            if (param.limitedTypes == null) {//不进行限制
                return true;
            } else {
                // A null suffix counts as not blocked.
                if (type == null) {
                    return false;
                }
                // The comparison ignores case, so "JSP" is blocked by the default list.
                for (String limitedType : param.limitedTypes) {
                    if (type.equalsIgnoreCase(limitedType)) {
                        return true;
                    }
                }
                return false;
            }
        }

        /**
         * 判断类型是否在允许列表中
         *
         */
        boolean isAllowedType( String type ){
            //允许类型数组
            assert param.allowedTypes != null;
            if (param.allowedTypes == null) {//不进行限制
                return true;
            } else {
                // A null suffix is refused, and this runs before the wildcard test, so even "*"
                // does not admit it.
                if ( type == null ) {
                    return false;
                }
                // Only "*" in the first position opens every suffix; elsewhere it is compared
                // literally, so "png,*" allows png and a suffix equal to "*".
                if ((param.allowedTypes.length > 0) && ("*".equals(param.allowedTypes[0]))) {
                    return true;
                }
                for (String allowedType : param.allowedTypes) {
                    if (type.equalsIgnoreCase(allowedType)) {
                        return true;
                    }
                }
                return false;
            }
        }

        /**
         * 检查文件数量是否超过限制
         *
         */
        boolean isAllowedCount( int count ){
            // count is the 1-based position of the file being added; with the default limit of 1
            // the second file gives 2 > 1 and is refused.
            if( param.allowedCount >= count ){
                return true;
            }else{
                return false;
            }
        }
    }

    /**
     * A strategy fills its list during go(); getList is read only after go() returns.
     */
    interface Up {
        void go();
        List<Item> getList();
    }

    /* • • • • • • • • • • • • • • • • • • • • • • • • • • • • • • • • • • • • • • • • •
     * FormData : { file1: ... , file2: ... }
     * OCTET : binary file
     * • • • • • • • • • • • • • • • • • • • • • • • • • • • • • • • • • • • • • • • • •
     */
    class Up4 implements Up
    {
        private FileItemFactory fileItemFactory = null;
        private ServletFileUpload servletUpload = null;
        private List<org.apache.commons.fileupload.FileItem> items = null;
        public List<Item> list = new ArrayList<>();

        /**
         * Files up to maxMemorySize stay in memory and larger ones are buffered in the JVM temp
         * directory; setFileSizeMax makes the parser reject any single file above maxSize.
         */
        Up4()
        {
            //检查ENCTYPE是不是multipart/form-data
            boolean isMultipart = ServletFileUpload.isMultipartContent( request );
            if ( !isMultipart ) {
                throw new IllegalArgumentException("request isn't a file upload request!");
            }
            //实例化文件上传相关的工厂类的实例
            fileItemFactory = new DiskFileItemFactory( param.maxMemorySize, new File( System.getProperty("java.io.tmpdir") ) );
            servletUpload = new ServletFileUpload( fileItemFactory );
            servletUpload.setFileSizeMax( param.maxSize );

            // Parsing happens here in the constructor, so go() only walks the parsed fields.
            initItems();
            list = new ArrayList<>();
        }

        private void initItems(){
            try {
                // A FileUploadException is printed and leaves items null, so go() returns at once
                // and the list stays empty.
                items = servletUpload.parseRequest( request );
            } catch( FileUploadException e ) {
                e.printStackTrace();
            }
        }

        @Override
        public void go()
        {
            if( items == null ){
                return;
            }
            int count = 0;

            //循环处理表单里的每一个域
            for( Iterator<org.apache.commons.fileupload.FileItem> iter = items.iterator() ; iter.hasNext() ; ){
                org.apache.commons.fileupload.FileItem fileItem = iter.next();
                //当前域为普通字段
                if ( fileItem.isFormField() ){
                    continue;
                }
                // 域为文件类型
                else{
                    // A file input left empty arrives with an empty name and is skipped before it
                    // can use up the count.
                    if( "".equals( fileItem.getName() ) ){
                        continue;
                    }

                    //判断文件数量
                    if( !check.isAllowedCount(++count) ){
                        break;
                    }

                    //获取上传文件的类型
                    String fileType = fileItem.getContentType().toString();
                    //截取文件名
                    String fileName = fileItem.getName().substring( fileItem.getName().lastIndexOf("\\") + 1 );
                    String suffix = fileName.substring( fileName.lastIndexOf( "." ) + 1 );
                    //判断上传文件类型（后缀）是否在限制或者允许列表中
                    if( check.isLimitedType( suffix ) || !check.isAllowedType( suffix ) ){
                        continue;
                    }

                    Item item = new Item();
                    item.name = fileName;
                    item.type = suffix;
                    item.suffix = suffix;
                    item.contentType = fileType;
                    item.setInputStream( getInputStream( fileItem ) );
                    // The size reported by the parser is cast from long to int.
                    item.size = (int)fileItem.getSize();
                    list.add(item);
                }
            }
        }

        private InputStream getInputStream( org.apache.commons.fileupload.FileItem fileItem ){
            try {
                return fileItem.getInputStream();
            } catch( IOException e ) {
                return null;
            }
        }

        @Override
        public List<Item> getList(){
            return list;
        }
    }

    /* • • • • • • • • • • • • • • • • • • • • • • • • • • • • • • • • • • • • • • • • •
     * FormData : { file1: ... , file2: ... }
     * OCTET : binary file
     * • • • • • • • • • • • • • • • • • • • • • • • • • • • • • • • • • • • • • • • • •
     */
    class Up5 implements Up {

        public List<Item> list = new ArrayList<>();

        @Override
        public void go(){
            // These empty defaults remain when no filename is given, and the suffix checks then
            // run on an empty string.
            String fileName = "";
            String suffix = "";

            //Content-Disposition: attachment;filename=mdy.zip
            //Content-Disposition: attachment;filename="1.txt"; filename*=utf-8''1.txt
            String dispoString  = request.getHeader( "Content-Disposition" );
            if( Format.noEmpty( dispoString ) && dispoString.contains( "filename=" ) ){
                //截取文件名，带引号时到引号为止，否则到分号或结尾为止
                int iFindStart = dispoString.indexOf( "filename=" ) + 9;
                // For attachment;filename="1.txt"; filename*=utf-8''1.txt the start lands on the
                // quote, moves past it, and the end is the closing quote, giving 1.txt; for
                // attachment;filename=mdy.zip no semicolon follows, the end is -1, and the name
                // runs to the end of the header.
                boolean quoted = dispoString.startsWith( "\"", iFindStart );
                int iFindEnd   = dispoString.indexOf( quoted ? "\"" : ";", quoted ? ++iFindStart : iFindStart );
                fileName = dispoString.substring( iFindStart, iFindEnd < 0 ? dispoString.length() : iFindEnd ).trim();
                //截取文件后缀
                suffix = fileName.substring( fileName.lastIndexOf( "." ) + 1 );
            }
            //判断文件数量及类型（后缀）是否在限制或者允许列表中
            if( !check.isAllowedCount( 1 ) || check.isLimitedType( suffix ) || !check.isAllowedType( suffix ) ){
                return;
            }

            InputStream in = getInputStream();
            // A negative maxSize skips both size limits and the raw stream is used unchanged.
            if( in != null && param.maxSize >= 0 ){
                // The declared length rejects a large body before reading; when the client sends
                // no length, getContentLength is -1, passes this test, and readLimited enforces
                // the limit instead.
                if( request.getContentLength() > param.maxSize ){
                    return;
                }
                in = readLimited( in, param.maxSize );
                if( in == null ){
                    return;
                }
            }

            Item item = new Item();
            item.name = fileName;
            item.type = suffix;
            item.setInputStream( in );
            // Size is the declared Content-Length, which is -1 when the client sends none.
            item.size = request.getContentLength();
            item.suffix = suffix;
            item.contentType = request.getContentType();
            // Checker derives the type from the buffered bytes, replacing the suffix assigned
            // above.
            item.type = Checker.toType( item.bytes );//覆盖

            list.add( item );
        }

        private InputStream getInputStream(){
            try {
                return request.getInputStream();
            } catch( IOException e ) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Copies in 8192-byte chunks and returns null as soon as the running total passes max, so
         * a body of max+1 bytes is refused while at most max bytes are ever kept; a read error
         * also returns null, which go() treats as a rejection.
         */
        private InputStream readLimited( InputStream in, long max ){
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            long total = 0;
            try {
                int n;
                while( ( n = in.read( buf ) ) != -1 ){
                    total += n;
                    if( total > max ){
                        return null;
                    }
                    out.write( buf, 0, n );
                }
            } catch( IOException e ) {
                e.printStackTrace();
                return null;
            }
            return new ByteArrayInputStream( out.toByteArray() );
        }

        @Override
        public List<Item> getList(){
            return list;
        }

    }

    /**
     * 上传配置项名称
     *
     */
    class Key {
        //上传最大内存（字节）
        static final String MAX_MEMORY_SIZE = "upload.max_memory_size";
        //上传最大尺寸（字节）
        static final String MAX_SIZE = "upload.max_size";
        //上传限制类型
        static final String LIMITED_TYPES = "upload.limited_types";
        //上传允许类型
        static final String ALLOWED_TYPES = "upload.allowed_types";
        //上传允许数量
        static final String ALLOWED_COUNT = "upload.allowed_count";

        //以下为图像处理参数
        static final String IMAGE_SMALL = "upload.image_small";
        static final String IMAGE_SMALL_MAX_WIDTH = "upload.image_small_max_width";
        static final String IMAGE_SMALL_MAX_HEIGHT = "upload.image_small_max_height";
        static final String IMAGE_MIDDLE_MAX_WIDTH = "upload.image_middle_max_width";
        static final String IMAGE_MIDDLE_MAX_HEIGHT = "upload.image_middle_max_height";
        static final String IMAGE_BIG_MAX_WIDTH = "upload.image_big_max_width";
        static final String IMAGE_BIG_MAX_HEIGHT = "upload.image_big_max_height";
        static final String IMAGE_CUT = "upload.image_cut";
        static final String IMAGE_CUT_POSITION = "upload.image_cut_position";
        static final String IMAGE_WATERMARK = "upload.image_watermark";
        static final String IMAGE_WATERMARK_POSITION = "upload.image_watermark_position";
    }

}
