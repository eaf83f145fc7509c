var pelmerioLibs = "$pelmerio-libs";
